package midavia.recordformnote;

import android.app.Application;

import lombok.SneakyThrows;
import midavia.rfnutil.DbConstants;

public class RecordNoteApp extends Application {
  @Override
  @SneakyThrows
  public void onCreate() {
    super.onCreate();
    // loading the driver registers jdbc:midavia: before any screen connects
    Class.forName(DbConstants.DRIVER_CLASS);
  }
}
