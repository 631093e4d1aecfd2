/*
 * Opens a date picker preset from three numeric strings and writes the chosen date into the given
 * EditText as day/month/year, with the day and month padded to two digits.
 */
package com.pelvitec.carserverapp;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

/**
 * The lint warning is suppressed because the fragment has only a constructor with arguments.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	public EditText activity_edittext;
	public int Anno;
	public int Mese;
	public int Giorno;

	/**
	 * Integer.valueOf throws NumberFormatException on non-numeric text; Mese goes to the dialog
	 * unchanged, and the dialog counts months from 0 for January.
	 */
	public DatePickerFragment(EditText edit_text, String anno, String mese,
			String giorno) {
		this.activity_edittext = edit_text;
		this.Anno = Integer.valueOf(anno);
		this.Mese = Integer.valueOf(mese);
		this.Giorno = Integer.valueOf(giorno);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// init giorno,mese,anno
		return new DatePickerDialog(getActivity(), this, Anno, Mese, Giorno);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		String tempGiorno, tempMese;

		if (String.valueOf(day).length() == 1) {
			tempGiorno = "0" + String.valueOf(day);
		} else {
			tempGiorno = String.valueOf(day);
		}
		// The picker gives a zero-based month, so 1 is added; day 5 and month 2 give "05/03/"
		// followed by the year.
		if (String.valueOf(month + 1).length() == 1) {
			tempMese = "0" + String.valueOf(month + 1);
		} else {
			tempMese = String.valueOf(month + 1);
		}

		this.activity_edittext.setText(tempGiorno + "/" + tempMese + "/"
				+ String.valueOf(year));
	}
}
