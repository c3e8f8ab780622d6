/*
 * Shows the FAQ page and opens a dialog with the matching answer when a question row is tapped.
 * onClick picks the answer text by view id and hands it to showAnswer, which disables the row
 * while its dialog is open.
 */
package com.garmetra.extender;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import widget.MessageDialog;

public class FaqView extends BasePageView implements View.OnClickListener {

	public FaqView(Context context) {
		super(context);
		if (ExtenderMain.isLargeScreen(getContext())) 
			LayoutInflater.from(context).inflate(R.layout.extender_management_faq_table, this, true);
		else
			LayoutInflater.from(context).inflate(R.layout.extender_management_faq, this, true);
		bindQuestions();
	}
	
	/**
	 * Disables the tapped row until the dialog is cancelled, so repeated taps cannot open a second
	 * dialog for the same question.
	 */
	private void showAnswer(View view, String answer){
		view.setEnabled(false);
		MessageDialog dialog = new MessageDialog(getContext(), answer);
		dialog.setTitleText(getResources().getString(R.string.faq_ans));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				view.setEnabled(true);
			}
		});
		dialog.show();
	}
	
	/**
	 * One listener serves every question row; onClick tells them apart by view id.
	 */
	private void bindQuestions(){
		findViewById(R.id.faq_q1).setOnClickListener(this);
		findViewById(R.id.faq_q2).setOnClickListener(this);
		findViewById(R.id.faq_q3).setOnClickListener(this);
		findViewById(R.id.faq_q4).setOnClickListener(this);
		findViewById(R.id.faq_q5).setOnClickListener(this);
		findViewById(R.id.faq_q6).setOnClickListener(this);
		findViewById(R.id.faq_q7).setOnClickListener(this);
		findViewById(R.id.faq_q9).setOnClickListener(this);	
	}

	/**
	 * Multi-part answers are joined with newlines, so faq_q2 shows its three strings on three
	 * separate lines.
	 */
	@Override
	public void onClick(View v) {
		String ans = "";
		switch(v.getId()){
		case R.id.faq_q1:
			ans = getResources().getString(R.string.faq_ans1);
			break;
		case R.id.faq_q2:
			ans = getResources().getString(R.string.faq_ans2_1)+"\n"
					+ getResources().getString(R.string.faq_ans2_2)+"\n"
					+ getResources().getString(R.string.faq_ans2_3);
			break;
		case R.id.faq_q3:
			ans = getResources().getString(R.string.faq_ans3_1)+"\n"
					+getResources().getString(R.string.faq_ans3_2)+"\n"
					+getResources().getString(R.string.faq_ans3_3);
			break;
		case R.id.faq_q4:
			ans = getResources().getString(R.string.faq_ans4);
			break;
		case R.id.faq_q5:
			ans = getResources().getString(R.string.faq_ans5);
			break;
		case R.id.faq_q6:
			ans = getResources().getString(R.string.faq_ans6_1)+"\n"
					+getResources().getString(R.string.faq_ans6_2); 
			break;
		case R.id.faq_q7:
			ans =getResources().getString(R.string.faq_ans7);
			break;
		case R.id.faq_q9:
			ans =getResources().getString(R.string.faq_ans9_1)+"\n"
					+getResources().getString(R.string.faq_ans9_2)+"\n"
					+getResources().getString(R.string.faq_ans9_3)+"\n"
					+getResources().getString(R.string.faq_ans9_4)+"\n"
					+getResources().getString(R.string.faq_ans9_5);
			break;
		// Ids without an answer return here, so no dialog opens and the view stays enabled.
		default:
			return;
		}
		showAnswer(v, ans);
	}
}
