/*
 * Edit-table screen for the authority rows of one user; adding a record and every row action open
 * UserAuthorityRowActivity through openAuthorityRow. onCreate reads the user code from the
 * launching intent before base setup, and startAddRecord passes it on so new rows belong to that
 * user. openAuthorityRow packs request id, table name, key header, where comment, a session key
 * and the user into the intent and waits for a result. onActivityResult recreates the ad view
 * before the base class handles the returned data.
 */
package midavia.recordformnote;

import app.db.RecordNoteUtil;

import android.content.Intent;
import android.os.Bundle;

import midavia.rfnutil.GeneralUtil;

public class UserAuthorityListActivity extends EditTableActivity {
  private String userCode = null;

  private boolean openAuthorityRow(final int requestId, final String tableName, final String recordOperationKeyHeader,
      final String whereCommentForSingleRecord, final String user) {
    final Intent intent = new Intent(this, UserAuthorityRowActivity.class);
    intent.putExtra("requestId", requestId);
    intent.putExtra("tableName", tableName);
    intent.putExtra("recordOperationKeyHeader", recordOperationKeyHeader);
    intent.putExtra("whereCommentForSingleRecord", whereCommentForSingleRecord);
    // The key is the table name plus +ListTableColumnMetadata, e.g.
    // UserAuthority+ListTableColumnMetadata; it is sent as an extra and the value stored under it
    // is whatever chromeLabel() returns here.
    final String keyListTableColumnMetadata = tableName + "+ListTableColumnMetadata";
    intent.putExtra("keyListTableColumnMetadata", keyListTableColumnMetadata);
    RecordNoteUtil.putSessionValue(keyListTableColumnMetadata, chromeLabel());
    intent.putExtra("user", user);
    // requestId doubles as the request code, so onActivityResult receives the same number.
    startActivityForResult(intent, requestId);
    return true;
  }

  @Override
  protected boolean dispatchAction(final int which, final String tableName1, final String recordPK) {
    // The selected row must load first; if it does not, nothing opens.
    if (!loadSelectedRow(tableName1)) {
      return false;
    }
    final int actionSize = GeneralUtil.sizeOf(records);
    if (actionSize > 0 && which < actionSize) {
      final String selectedCaption = GeneralUtil.firstValueText(records.get(which));
      // The caption of the chosen entry is mapped to a request code; zero or below means the
      // action has no row screen. Existing rows are opened with a null user.
      final int requestId = getActionCode(selectedCaption);
      if (requestId <= 0) {
        return false;
      }
      return openAuthorityRow(requestId, tableName1, appendKeyDescription(selectedCaption), chromeDescription(), null);
    }
    return false;
  }

  @Override
  protected boolean startAddRecord(final String tableName, final String label) {
    if (!loadColumns(tableName)) {
      return false;
    }
    // Adding uses the fixed request code 1301 and passes userCode taken from the intent in
    // onCreate.
    final int requestId = 1301;
    return openAuthorityRow(requestId, tableName, contentDescription(), null, userCode);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    RecordNoteUtil.createAdView(this);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    final Intent intent = getIntent();
    final Bundle intentExtras = intent.getExtras();
    // Read before super.onCreate runs, so userCode is set before any base-class setup.
    userCode = intentExtras.getString("user");
    super.onCreate(savedInstanceState);
    super.contentLabel();
  }
}
