package com.tortarex.sitereporter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Picks a day: the picker opens on the given Calendar's day, Done hands the listener the picked
 * year, month and day, and Cancel hands it the dialog alone. The listener dismisses the dialog.
 */
public class DatePickerDailog extends Dialog {

	public interface DatePickerListner {
		void OnDoneButton(Dialog datedialog, Calendar c);

		void OnCancelButton(Dialog datedialog);
	}

	public DatePickerDailog(Context context, Calendar dateandtime, final DatePickerListner listner) {
		super(context);
		setContentView(R.layout.date_picker);
		final DatePicker picker = (DatePicker) findViewById(R.id.datepicker);
		picker.updateDate(dateandtime.get(Calendar.YEAR), dateandtime.get(Calendar.MONTH), dateandtime.get(Calendar.DAY_OF_MONTH));

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				listner.OnDoneButton(DatePickerDailog.this, c);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listner.OnCancelButton(DatePickerDailog.this);
			}
		});
	}
}
