/*
 * Builds Android alert, text-input, login and date-picker dialogs and returns the user's choices
 * through click listeners. Most public methods only add standard labels and forward to a few
 * builders: showCustomInputDialog, showThreeButtonDialog, showLoginDialog, showDatePickerButtons
 * and showDatePickerDialog. Each builder stores the EditText it just inflated in a static field,
 * and the getEntered methods read those fields, so they report the most recently shown dialog of
 * that kind. Date dialogs share selectedDate and targetField. The cached listeners read
 * targetField when clicked, so they write into whatever field showDateEditDialog last received.
 */
package midavia.rfnutil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import app.db.RecordNoteUtil;
import midavia.recordformnote.R;

public class InputDialogs {
	/**
	 * Reused by every single-line input dialog. A newer dialog replaces it, so getEnteredText
	 * reads only the latest one.
	 */
	private static EditText inputField;
	private static EditText multilineField;
	private static EditText serverIpField;
	private static EditText userField;
	private static EditText passwordField;
	private static EditText targetField;
	/**
	 * These listeners are created once on first use and reused for every date dialog. They look up
	 * targetField at click time instead of capturing a target.
	 */
	private static DialogInterface.OnClickListener dateClearListener;
	private static DatePickerDialog.OnDateSetListener dateSetListener;
	private static DialogInterface.OnClickListener clearTargetListener;
	/**
	 * Last date picked, built by GeneralUtil.dateString(day, month, year) with a 1-based month;
	 * null after a clear.
	 */
	private static String selectedDate;

	/**
	 * Returns a cancelable builder; the title is set only when one is given.
	 */
	private static AlertDialog.Builder buildDialog(Context context, String title) {
		final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		if (title != null) {
			builder.setTitle(title);
		}
		return builder;
	}

	/**
	 * The returned listener resets selectedDate to null before running the action, so the action
	 * sees a cleared date. A null action is allowed.
	 */
	public static DialogInterface.OnClickListener clearAndRunListener(final Runnable action) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonID) {
            	selectedDate = null;
            	if (null != action) {
					action.run();
				}
            }//listen
        };//create
        return listener;
	}

	/**
	 * Inflated with no parent; the dialog adopts the view later through setView.
	 */
	private static View inflateView(Context context, int layoutID) {
        LayoutInflater li = LayoutInflater.from(context);
        return li.inflate(layoutID, null);
	}
	
	/**
	 * Uses the target's tag as the title and falls back to a localized prompt when the tag text is
	 * blank.
	 */
	public static void showEditTextDialog(Context context, EditText target) {
		String title = GeneralUtil.asText(target.getTag());
		if (GeneralUtil.isBlank(title)) {
			title = GeneralUtil.localizedOrKey("Type.Your.Input");
		}
		showTextInputDialog(context, title, target);		
	}

	/**
	 * targetField must be set first because the shared listeners read it when a button is pressed.
	 */
	public static void showDateEditDialog(Context context, EditText target, boolean clearable) {
		targetField = target;
		// A null target gives a null date, which makes the picker open on today.
		final String date = target == null ? null : GeneralUtil.asText(target.getText());
        // On ICS and later, one listener serves both the picker's OK button and Empty. It keeps
        // the date only for BUTTON_POSITIVE, so Empty clears the field. Older releases rely on the
        // date-set callback instead, with Empty wired to the clearing listener.
        if (RecordNoteUtil.isSdkAtLeastIcs()) {
            final DialogInterface.OnClickListener listener = returnWithDefault();
            showOptionalConfirmDialog(context, null, date, clearable,
                    listener, clearable ? listener : null);
            return;
        }
		showDatePickerWithOption(context, null, date, clearable,
				getClickListener(),
				clearable ? returnOk() : null);		
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();		
	}

	public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener callback) {
		showDialogWithListener(context, null, message, callback);
	}

	/**
	 * Copies the target's input type and current text into the dialog, so editing starts from the
	 * same value.
	 */
	public static void showTextInputDialog(Context context, String title, final EditText target) {
        View promptsView = inflateView(context, R.layout.dialogtext);
        TextView label = (TextView) promptsView.findViewById(R.id.tvHeader);
        label.setText(title);
        
        inputField = (EditText) promptsView.findViewById(R.id.editText);
        inputField.setInputType(target.getInputType());
        inputField.setText(target.getText());
		
        final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setView(promptsView);
		builder.setPositiveButton(RecordNoteUtil.getOkLabel(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonID) {
				// Reads the static inputField, which belongs to this dialog unless another input
				// dialog has been shown in the meantime.
				final String tableName = getEnteredText();
				target.setText(tableName);
			}
		});
		builder.setNegativeButton(RecordNoteUtil.getCancelLabel(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonID) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	public static void showInfoDialog(Context context, String eid, String message) {
		showTitledInfo(context, eid, message, true);
	}

	public static void showInputDialog(Context context, String label, String text, int type, DialogInterface.OnClickListener onPositive) {
		showInputDialogWithCancel(context, label, text, type, onPositive, null);
	}

	public static void showInputDialogWithCancel(Context context, String label, String text, int type, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		showCustomInputDialog(context,
				label, text, type,
				RecordNoteUtil.getOkLabel(), onPositive,
				RecordNoteUtil.getCancelLabel(), onNegative);
	}
	
	/**
	 * A null label keeps the layout's own header text.
	 */
	public static void showCustomInputDialog(Context context, String label, String text, int type,
			String okText, DialogInterface.OnClickListener onPositive,
			String cancelText, DialogInterface.OnClickListener onNegative) {
        View promptsView = inflateView(context, R.layout.dialogtext);
        if (label != null) {
	        TextView tvLabel = (TextView) promptsView.findViewById(R.id.tvHeader);
	        tvLabel.setText(label);
        }
        
        inputField = (EditText) promptsView.findViewById(R.id.editText);
        inputField.setInputType(type);
        inputField.setText(text);
		
        final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setView(promptsView);
		builder.setPositiveButton(okText, onPositive);
		// A negative button is always added. Without a caller listener it just cancels the dialog.
		if (cancelText != null && onNegative != null) {
			builder.setNegativeButton(cancelText, onNegative);
		} else {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonID) {
					dialog.cancel();
				}
			});
		}
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	/**
	 * A blank value opens the picker on today; otherwise the value is parsed by
	 * GeneralUtil.calendarFromString.
	 */
	public static void showDatePickerDialog(Context context, String title, String value,
			DatePickerDialog.OnDateSetListener dateSetListener,
			String okText, DialogInterface.OnClickListener okClick,
			String cancelText, DialogInterface.OnClickListener cancelClick) {
        final Calendar calendar;
        if (GeneralUtil.isBlank(value)) {
            calendar = Calendar.getInstance();
        } else {
        	calendar = GeneralUtil.calendarFromString(value);
        }
        final int year = GeneralUtil.yearOf(calendar);
        final int month = GeneralUtil.monthOf(calendar);
        final int day = GeneralUtil.dayOfMonth(calendar);

        // the picker counts months from zero
		DatePickerDialog dpd;
		dpd = new DatePickerDialog(context, dateSetListener, year, month - 1, day);

		if (title != null) {
			dpd.setTitle(title);
		}
		dpd.setCancelable(true);
		// okText goes in the neutral slot, so the picker's built-in positive button, which reports
		// through dateSetListener, stays in place. Each extra button is attached only when its
		// caption is given.
		if (okText != null) {
			dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, okText, okClick);
		}
		if (cancelText != null) {
			dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, cancelText, cancelClick);
		}
		
        dpd.show();
	}

	public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener onPositive) {
		showConfirmDialog(context, title, message, onPositive, null);
	}

	public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		showChoiceDialog(context, title, message,
				RecordNoteUtil.getOkLabel(), onPositive,
				RecordNoteUtil.getCancelLabel(), onNegative);				
	}

    /**
     * Forwards to showLoginDialog. message fills the server address field, and a null message
     * leaves that field out. okText pre-fills the user field, and the buttons get the standard OK
     * and Cancel labels.
     */
    public static void showTitledConfirmDialog(Context context, String title, String message, final String okText, final DialogInterface.OnClickListener onPositive, final DialogInterface.OnClickListener onNegative) {
    	showLoginDialog(context, title, message, okText, RecordNoteUtil.getOkLabel(), onPositive, RecordNoteUtil.getCancelLabel(), onNegative);
    }

    /**
     * Uses the multi-line layout and its own static field, which getEnteredMultilineText reads
     * back. A null label falls back to a localized prompt.
     */
    public static void showMultilineDialog(Context context,
			String label, String text,
			String okText, final DialogInterface.OnClickListener onPositive,
			String cancelText) {
        View promptsView = inflateView(context, R.layout.dialogtextmulti);
		if (label == null) {
			label = GeneralUtil.localizedOrKey("Type.Your.Message");
		}
        TextView tvLabel = (TextView) promptsView.findViewById(R.id.tvHeaderMulti);
        tvLabel.setText(label);
        multilineField = (EditText) promptsView.findViewById(R.id.editTextMulti);
        multilineField.setText(text);
		
        final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setView(promptsView);
		builder.setPositiveButton(okText, onPositive);
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonID) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	/**
	 * Two-button form of showThreeButtonDialog, with no neutral button.
	 */
	public static void showChoiceDialog(Context context, String title, String message,
						String okCaption, DialogInterface.OnClickListener onPositive,
						String noCaption, DialogInterface.OnClickListener onNegative) {
		showThreeButtonDialog(context, title, message, 
				okCaption, onPositive,
				null, null,
				noCaption, onNegative);
	}
	public static void showThreeButtonDialog(Context context, String title, String message,
						String yesCaption, DialogInterface.OnClickListener onPositive,
						String neutralCaption, DialogInterface.OnClickListener onNeutral,
						String noCaption, DialogInterface.OnClickListener onNegative) {
		final AlertDialog.Builder builder = buildDialog(context, title);
		builder.setMessage(message);
		// The positive button is always added. With a null listener, pressing it only dismisses
		// the dialog.
		builder.setPositiveButton(yesCaption, onPositive);
		// The neutral and negative buttons appear only when their caption is non-null.
		if (null != neutralCaption) {
			builder.setNeutralButton(neutralCaption, onNeutral);
		}
		if (null != noCaption) {
			builder.setNegativeButton(noCaption, onNegative);
		}

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showLoginDialog(Context context, String title,
			String serverIp, String user, 
			String okCaption, DialogInterface.OnClickListener onPositive, 
			String cancelCaption, final DialogInterface.OnClickListener onNegative) {
        // A non-null serverIp selects the layout that has a server address field.
        final boolean hasServerIp = serverIp != null;
        int layoutID = (hasServerIp ? R.layout.dialogserveripuserpass : R.layout.dialoguserpass);
        View promptsView = inflateView(context, layoutID);
        
        TextView label = (TextView) promptsView.findViewById(R.id.tvUserPassHeader);
        label.setText(title);

        TextView tvLabel;
        if (hasServerIp) {
            tvLabel = (TextView) promptsView.findViewById(R.id.tvServerIpHeader);
            String ipTitle = GeneralUtil.localizedOrKey("Database.Server.Ip");
        	tvLabel.setText(ipTitle);
        	serverIpField = (EditText) promptsView.findViewById(R.id.editServerIpText);
        	serverIpField.setText(serverIp);
        } else {
        	// Clearing the field makes getEnteredServerIp start from null after a login dialog
        	// that has no server field.
        	serverIpField = null;
        }

        tvLabel = (TextView) promptsView.findViewById(R.id.tvUserHeader);
        String userTitle = GeneralUtil.localizedOrKey("Username");
        tvLabel.setText(userTitle);
        // A blank user falls back to the current user and then to DbConstants.ADMIN_USER, so the
        // user field always starts with a non-blank name.
        if (GeneralUtil.isBlank(user)) {
        	String userID = RecordNoteUtil.getCurrentUser();
        	if (GeneralUtil.isNotBlank(userID)) {
        		user = userID;
        	} else {
        		user = DbConstants.ADMIN_USER;
        	}
        }
        userField = (EditText) promptsView.findViewById(R.id.editUserText);
        userField.setText(user);
        
        tvLabel = (TextView) promptsView.findViewById(R.id.tvPassHeader);
        String passTitle = GeneralUtil.localizedOrKey("Password");
        tvLabel.setText(passTitle);
        passwordField = (EditText) promptsView.findViewById(R.id.editPasswordText);
        // The password field always starts empty.
        passwordField.setText(null);
		
        final AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		// Not cancelable: the back key and taps outside do not dismiss it, so only the buttons
		// close it.
		builder.setCancelable(false);
		builder.setView(promptsView);
		builder.setPositiveButton(okCaption, onPositive);
		// The cancel button is left out when cancelCaption is null. Otherwise a null onNegative is
		// replaced by a listener that just cancels.
		if (cancelCaption != null) {
			final DialogInterface.OnClickListener stdOnNegative
				= onNegative == null
					? new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int buttonID) {
					    	  dialog.cancel();
					      }
					  }
					: onNegative;
			builder.setNegativeButton(cancelCaption, stdOnNegative);
		}
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}

	/**
	 * Shows the text with only an OK button. A non-null eid is appended to the title; for example,
	 * eid "7" turns title T into "T (eid: 7)".
	 */
	private static void showTitledInfo(Context context, String eid, String text, boolean isInfo) {
		String title = isInfo ? RecordNoteUtil.getErrorLabel() : RecordNoteUtil.getErrorLabel();
		if (null != eid) {
			title += (" (eid: " + eid + ")");
		}
		showYesNoDialog(context, title, text);				
	}

	public static void showDatePickerWithOption(Context context, String title, String date,
			boolean clearable, DatePickerDialog.OnDateSetListener dateSetListener, DialogInterface.OnClickListener okClick) {
        // When clearable, an Empty button goes in the neutral slot and is wired to okClick. Cancel
        // gets no listener, so it only dismisses.
        final String okText = clearable ? GeneralUtil.localizedOrKey("Empty") : null;
        showDatePickerDialog(
				context, title, date,
				dateSetListener,
				okText, okClick,
				RecordNoteUtil.getCancelLabel(), null
		      );		
	}

	/**
	 * The picker's positive button gets onPositive. The neutral Empty button, with onNegative, is
	 * added only when clearable, and Cancel has no listener.
	 */
	public static void showOptionalConfirmDialog(Context context,
			String title, String text, boolean clearable, 
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		
        final String okText = clearable ? GeneralUtil.localizedOrKey("Empty") : null;
        InputDialogs.showDatePickerButtons(
        		context, title, text,
        		RecordNoteUtil.getOkLabel(),
        		onPositive,
        		okText, onNegative,
        		RecordNoteUtil.getCancelLabel(),
        		null
        		);		
    }

	public static DialogInterface.OnClickListener datePickedListener(final Runnable action) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int buttonID) {
                final DatePicker start;
                // The cast assumes the listener is attached to a DatePickerDialog.
                final DatePickerDialog dp = (DatePickerDialog) dialog;
                if (dp == null) {
                    start = null;
                } else {
                    start = dp.getDatePicker();
                }
                if (start == null) {
			        selectedDate = null;
                } else {
			        // The picker counts months from 0, so March gives getMonth() 2 and dateString
			        // receives 3.
			        selectedDate = GeneralUtil.dateString(
	                        start.getDayOfMonth(), 1 + start.getMonth(), start.getYear());
                }
				if (null != action) {
					action.run();
				}
		    }//listen
		};//create
		return listener;		
	}

	/**
	 * Edits a date with no Empty button.
	 */
	public static void showEditTextQuick(Context context, EditText target) {
		InputDialogs.showDateEditDialog(
				context, target,
				false
				);				
	}

	public static void showNotice(Context context, String text) {
		showTitledInfo(context, null, text, true);				
	}

	public static void showDialogWithOk(Context context, String message, DialogInterface.OnClickListener onOk) {
		InputDialogs.showChoiceDialog(context, RecordNoteUtil.getInfoLabel(), message,
				RecordNoteUtil.getOkLabel(), onOk,
				null, null);				
	}

	/**
	 * Shows only an OK button with no listener, so pressing it just dismisses.
	 */
	public static void showYesNoDialog(Context context, String title, String message) {
		showChoiceDialog(
				context, title, message,
				RecordNoteUtil.getOkLabel(), null,
				null, null);
	}

    /**
     * Yes runs callback; No has no listener.
     */
    public static void showDialogWithListener(Context context, String title, String message, DialogInterface.OnClickListener callback) {
		InputDialogs.showYesNoCancelDialog(
				context, title, message,
				callback, null);				   
    }

	public static void showYesNoCancelDialog(Context context, String title, String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		InputDialogs.showChoiceDialog(
				context, title, message,
				RecordNoteUtil.getYesLabel(), onPositive,
				RecordNoteUtil.getNoLabel(), onNegative);				
	}

	/**
	 * The date-set listener is null, so the result comes only from the button listeners, which
	 * read the picker themselves.
	 */
	public static void showDatePickerButtons(Context context, String title, String date,
			String okText, DialogInterface.OnClickListener okClick,
			String clearText, DialogInterface.OnClickListener clearClick,
			String cancelText, DialogInterface.OnClickListener cancelClick) {
		

        final Calendar calendar;
        if (GeneralUtil.isBlank(date)) {
            calendar = Calendar.getInstance();
        } else {
        	calendar = GeneralUtil.calendarFromString(date);
        }
        final int year = GeneralUtil.yearOf(calendar);
        final int month = GeneralUtil.monthOf(calendar);
        final int day = GeneralUtil.dayOfMonth(calendar);

		final DatePickerDialog dpd;
		dpd = new DatePickerDialog(context, null, year, month - 1, day);

		if (title != null) {
			dpd.setTitle(title);
		}
		dpd.setCancelable(true);
		if (okText != null) {
			dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, okText, okClick);
		}
		if (clearText != null) {
			dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, clearText, clearClick);
		}
		if (cancelText != null) {
			dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, cancelText, cancelClick);
		}
		
        dpd.show();
	}

	/**
	 * Unlike datePickedListener, this gets the date straight from the picker callback. For
	 * example, monthOfYear 0 and day 5 pass month 1 and day 5 to dateString.
	 */
	public static DatePickerDialog.OnDateSetListener datePickedSetListener(final Runnable action) {
		final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		        selectedDate = GeneralUtil.dateString(dayOfMonth, 1 + monthOfYear, year);
				if (null != action) {
					action.run();
				}
		    }//listen
		};//create
		return listener;		
	}

	/**
	 * Built once and then reused by every later date dialog.
	 */
	private static DialogInterface.OnClickListener returnWithDefault() {
		if (dateClearListener == null) {
			dateClearListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int buttonID) {
	                final DatePicker start;
	                final DatePickerDialog dp = (DatePickerDialog) dialog;
	                if (dp == null) {
	                    start = null;
	                } else {
	                    start = dp.getDatePicker();
	                }
	                // only the positive button keeps the picked date, the others clear it
	                if (start != null && buttonID == DialogInterface.BUTTON_POSITIVE) {
	                    selectedDate = GeneralUtil.dateString(
	                            start.getDayOfMonth(), 1 + start.getMonth(), start.getYear());
	                } else {
	                    selectedDate = null;
	                }
	            	// When showDateEditDialog got a null target, only selectedDate is updated.
	            	if (targetField != null) {
			        	targetField.setText(selectedDate);
			        }
	            }//listen
	        };//create
		}
		return dateClearListener;
	}

	/**
	 * Clears both selectedDate and the target field, whichever button triggered it.
	 */
	private static DialogInterface.OnClickListener returnOk() {
		if (clearTargetListener == null) {
			clearTargetListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonID) {
					selectedDate = null;
					if (targetField != null) {
			        	targetField.setText(selectedDate);
			        }
				}//listen
			};//create
		}
		return clearTargetListener;
	}

	/**
	 * Pre-ICS path: writes the picked date into targetField, converting the 0-based monthOfYear to
	 * a 1-based month.
	 */
	private static DatePickerDialog.OnDateSetListener getClickListener() {
		if (dateSetListener == null) {
			final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					selectedDate = GeneralUtil.dateString(dayOfMonth, 1 + monthOfYear, year);
					if (targetField != null) {
			        	targetField.setText(selectedDate);
			        }
				}
			};//create
			dateSetListener = listener;
		}
		return dateSetListener;
	}

	/**
	 * Edits a date with the Empty button, so the field can be cleared.
	 */
	public static void showEditTextSaved(Context context, EditText target) {
		InputDialogs.showDateEditDialog(
				context, target,
				true
				);				
	}

	public static void showWarning(Context context, String text) {
		showTitledInfo(context, null, text, false);				
	}

	public static void showWarningWithListener(Context context, String text, DialogInterface.OnClickListener onOk) {
		InputDialogs.showSelectDialog(context, null, text, onOk);
	}
	
	/**
	 * message becomes the editable initial text, and RecordNoteUtil.getIntTypeCode sets the
	 * field's input type.
	 */
	public static void showSelectDialog(Context context, String label, String message, DialogInterface.OnClickListener onOk) {
		InputDialogs.showInputDialog(context, label, message, RecordNoteUtil.getIntTypeCode(), onOk);		
	}

	public static void showSelectDialogWithCancel(
			Context context, String label, String message, 
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		InputDialogs.showInputDialogWithCancel(context, label, message, RecordNoteUtil.getIntTypeCode(), onOk, onCancel);		
	}

	public static void showDefaultDialog(Context context, String message) {
		InputDialogs.showYesNoDialog(
				context, RecordNoteUtil.getInfoLabel(), message
				);				
	}

	public static void showDefaultWithListener(Context context, String message, DialogInterface.OnClickListener onOk) {
		InputDialogs.showOkCancelDialog(context, message, null, onOk);		
	}

	/**
	 * message becomes the header label, and yesCaption becomes the initial text of the multi-line
	 * field. A null message shows the localized default prompt.
	 */
	public static void showOkCancelDialog(Context context, String message, String yesCaption, DialogInterface.OnClickListener onOk) {
		InputDialogs.showMultilineDialog(context, message, yesCaption, RecordNoteUtil.getOkLabel(), onOk, RecordNoteUtil.getCancelLabel());
	}

	/**
	 * Passes a null message, so the login dialog opens without the server address field and
	 * okCaption pre-fills the user field.
	 */
	public static void showOkCancelDialogWithCallbacks(Context context, String title, String okCaption, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {		
    	showTitledConfirmDialog(context, title, null, okCaption, onOk, onCancel);
	}

	public static void showToastLong(Context context, String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	public static void showNoticeDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
		InputDialogs.showChoiceDialog(
						context, RecordNoteUtil.getWarningLabel(), message,
						RecordNoteUtil.getOkLabel(), onOk,
						null, null);				
	}

	public static void showNoticeWithTitle(Context context, String title, String okCaption, DialogInterface.OnClickListener onOk) {
		showOkCancelDialogWithCallbacks(context, title, okCaption, onOk, null);		
	}

	/**
	 * Null until a login dialog has been shown; after that it reads the latest one's password
	 * field.
	 */
	public static String getEnteredPassword() {
		final String text = (passwordField == null) 
							? null : GeneralUtil.asText(passwordField.getText());
		return text;
	}

	public static void showToastShort(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

    /**
     * Capitalized by GeneralUtil.capitalizeFirst, starting from null when the last login dialog
     * had no server field.
     */
    public static String getEnteredServerIp() {
        final String text;
        if (serverIpField == null) {
            text = null;
        } else {
            text = GeneralUtil.asText(serverIpField.getText());
        }
        return GeneralUtil.capitalizeFirst(text);
    }

	public static void showDefaultMessage(Context context, String message) {
		InputDialogs.showYesNoDialog(
				context, RecordNoteUtil.getWarningLabel(), message
				);
	}

    public static String getEnteredText() {
        final String name;
        if (inputField == null) {
            name = null;
        } else {
            name = GeneralUtil.asText(inputField.getText());
        }
        return name;
    }
	
	public static String getEnteredMultilineText() {
		final String name = (multilineField == null) 
							? null : GeneralUtil.asText(multilineField.getText());
		return name;
	}

	/**
	 * Lower-cased by GeneralUtil.toLowerLocale before it is returned; starts from null when no
	 * login dialog has been shown.
	 */
	public static String getEnteredUser() {
		final String text = (userField == null) 
							? null : GeneralUtil.asText(userField.getText());
		return GeneralUtil.toLowerLocale(text);
	}

	/**
	 * Set by the date listeners; null after a clear or before any date is chosen.
	 */
	public static String getSelectedDate() {
		return selectedDate;
	}

}
