/*
 * Reads and writes piezometer pictures in the piezometre_photo table through Anorm, borrowing one
 * connection per call from the injected Play Database.
 */
package dao

import javax.inject.Inject

import anorm._
import model.picture.Picture
import play.api.db.Database

class AnormPictureDao @Inject()(implicit database: Database) extends PictureDao {

  override def getAllPiezometerPicture(): Seq[Picture] = {
    database.withConnection { implicit connection =>
      SQL"SELECT * FROM piezometre_photo".as(Picture.parser.*)
    }
  }

  override def findPiezometerPictures(code : Int): Seq[Picture] = {
    database.withConnection { implicit connection =>
      // The interpolated code becomes a bound SQL parameter rather than spliced text, and a code
      // with no rows yields an empty Seq.
      SQL"SELECT * FROM piezometre_photo WHERE codepiezometre = $code".as(Picture.parser.*)
    }
  }

  override def addStationPicture(code: Int, path: String, stationType: Int): Int = {
    database.withConnection { implicit connection =>
      // Returns the row count from executeUpdate, which is 1 when this single-row insert succeeds.
      SQL"INSERT INTO piezometre_photo (codepiezometre, photosite) VALUES ($code, $path)".executeUpdate()
    }
  }

}
