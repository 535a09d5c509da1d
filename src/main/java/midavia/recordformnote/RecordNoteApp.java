/*
 * Application subclass whose onCreate override is empty and does no startup work.
 */
package midavia.recordformnote;

import android.app.Application;

public class RecordNoteApp extends Application {
  @Override
  public void onCreate() {
  }
}
