import com.google.inject.AbstractModule
import controllers.FileModuleController

/**
 * Loaded by Play at start: creates FileModuleController, whose RPC consumer serves FILE_RPC.
 */
class Module extends AbstractModule {
  override def configure(): Unit = bind(classOf[FileModuleController]).asEagerSingleton()
}
