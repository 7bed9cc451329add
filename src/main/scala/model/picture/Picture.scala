/*
 * Builds a Picture from a database row's "codepiezometre" and "photosite" columns, writes it as
 * JSON, and separately reads only an integer id from incoming JSON.
 */
package model.picture

import anorm.{RowParser, SqlParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads, Writes}

case class Picture(
                    id: Int,
                    pictureSite: Option[String] = None
                  )

object Picture {
  val parser: RowParser[Picture] = {
    SqlParser.get[Int]("codepiezometre") ~
      SqlParser.get[Option[String]]("photosite") map {
      case id ~ pictureSite => Picture(id, pictureSite)
    }
  }

  implicit val pictureWrites: Writes[Picture] = (
    (JsPath \ "id").write[Int] and
      (JsPath \ "pictureSite").writeNullable[String]
    ) (unlift(Picture.unapply))

  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
}
