/*
 * User table screen that adds a User.Authorities row action opening UserAuthorityListActivity for
 * the chosen user. dispatchAction matches the clicked entry by caption and passes every other
 * caption to the base class. getRowActions builds the action list once, based on permissions, and
 * caches it.
 */
package midavia.recordformnote;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;

public class UserListActivity extends EditTableActivity {
  private String getUserAuthoritiesTitle() {
    return GeneralUtil.localizedOrKey("User.Authorities");
  }

  @Override
  protected boolean dispatchAction(final int which, final String tableName1, final String recordPK) {
    final int actionSize = GeneralUtil.sizeOf(records);
    if (actionSize > 0 && which < actionSize) {
      final String selectedCaption = GeneralUtil.firstValueText(records.get(which));
      // Any caption other than the authorities title is handled by EditTableActivity unchanged.
      if (GeneralUtil.notEqualsNullSafe(selectedCaption, getUserAuthoritiesTitle())) {
        return super.dispatchAction(which, tableName1, recordPK);
      }
      if (!loadSelectedRow(tableName1)) {
        return false;
      }
      // The authority screen is opened on the UserAuthority table of a fixed database, with
      // request code 1207.
      final String dbName = "RecFormNote";
      final Intent intent = new Intent(this, UserAuthorityListActivity.class);
      final int requestId = 1207;
      intent.putExtra("requestId", requestId);
      intent.putExtra("dbName", dbName);
      intent.putExtra("tableName", "UserAuthority");
      final String userCode = GeneralUtil.asText(getColumnValue("Code"));
      intent.putExtra("user", userCode);
      // The filter is UserCode = followed by the selected user's Code value as quoted by
      // GeneralUtil.quoteSingle, and the same code is also sent as the user extra.
      final String initQueryWhereClause = "UserCode = " + GeneralUtil.quoteSingle(userCode);
      intent.putExtra("initQueryWhereClause", initQueryWhereClause);

      startActivityForResult(intent, requestId);
      return true;
    }
    return false;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.contentLabel();
  }

  @Override
  protected ArrayList<Object> getRowActions() {
    // The list is built once and cached in actions, so permission changes after the first call are
    // not reflected.
    if (actions != null) {
      return actions;
    }
    final ArrayList<Object> values = new ArrayList<>();
    if (isShowAllowed()) {
      values.add(shareDescription());
    }
    if (isDeleteAllowed()) {
      values.add(shareLabel());
    }
    if (isUpdateAllowed()) {
      values.add(getUpdateRecordTitle());
    }
    // The authorities entry is always present and always last, whatever the permission checks
    // return.
    values.add(getUserAuthoritiesTitle());
    actions = values;
    return values;
  }
}
