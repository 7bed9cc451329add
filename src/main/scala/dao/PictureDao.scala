/*
 * Declares picture storage operations, and Guice binds this trait to AnormPictureDao unless
 * another binding is given.
 */
package dao

import com.google.inject.ImplementedBy
import model.picture.Picture

@ImplementedBy(classOf[AnormPictureDao])
trait PictureDao {
  def getAllPiezometerPicture() : Seq[Picture]
  def findPiezometerPictures(code : Int) : Seq[Picture]
  def addStationPicture(code : Int, path : String, stationType : Int) : Int
}
