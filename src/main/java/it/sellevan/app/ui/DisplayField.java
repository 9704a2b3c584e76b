/*
 * Builds one labelled field view, placed at fixed pixel coordinates inside a RelativeLayout. It
 * has a center label plus left, right, top and bottom labels that callers fill through chainable
 * populate methods. Top and bottom labels are hidden together with their containers whenever their
 * text is empty. The "OrHide" variants for left and right hide the label along with its two
 * neighbouring views. The center label turns red when the group's additional verification has a
 * negative outcome.
 */
package it.sellevan.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavik.android.AutoResizeTextView;

import it.sellevan.app.R;
import it.sellevan.app.core.Outcome;
import it.sellevan.app.core.VerifyTestMeasureGroup;

public class DisplayField {

    private LinearLayout view;
    private Rect position;
    private VerifyTestMeasureGroup group;
    private TextView lblTop;
    private TextView lblRight;
    private TextView lblBottom;
    private TextView lblLeft;
    private TextView lblCenter;
    private ViewGroup lblTopContainer;
    private ViewGroup lblBottomContainer;
    /**
     * The rectangle's width and height become the view's size, and its left and top become
     * margins, e.g. Rect(10,20,110,70) gives a 100x50 field offset 10 px right and 20 px down.
     */
    public DisplayField(Activity activity, Rect position, VerifyTestMeasureGroup group) {
        this.group = group;
        this.position=position;
        view=(LinearLayout)activity.getLayoutInflater().inflate(R.layout.macrotest_display_field, null);
        RelativeLayout.LayoutParams lParams=new RelativeLayout.LayoutParams(this.position.width(),this.position.height());
        lParams.leftMargin=position.left;
        lParams.topMargin=position.top;
        view.setLayoutParams(lParams);
        lblTop =(TextView)view.findViewById(R.id.macrotest_display_field_top);
        lblRight =(TextView)view.findViewById(R.id.macrotest_display_field_right);
        lblBottom =(TextView)view.findViewById(R.id.macrotest_display_field_bottom);
        lblLeft =(TextView)view.findViewById(R.id.macrotest_display_field_left);
        lblCenter =(TextView)view.findViewById(R.id.macrotest_display_field_center);
        lblTopContainer=(ViewGroup)view.findViewById(R.id.macrotest_display_field_top_container);
        lblBottomContainer=(ViewGroup)view.findViewById(R.id.macrotest_display_field_bottom_container);

        // Top and bottom start hidden, because empty text collapses their containers.
        this.populateTop("");
        this.populateBottom("");
    }
    public LinearLayout getView(){
        return view;
    }

    private void populateLabel(String text,TextView label){
        label.setText(text);
    }
    private void populateLabel(Spannable text,TextView label){
        label.setText(text);
    }
    private void populateLabel(int strID,TextView label){
        label.setText(strID);
    }
    /**
     * Null and empty text are treated alike: both clear the label and hide it together with its
     * container, so no empty row remains.
     */
    private void populateLabelOrHide(String text,TextView label, ViewGroup labelContainer){
        if(text!=null&&!text.equals("")){
            this.populateLabel(text, label);
            label.setVisibility(View.VISIBLE);
            labelContainer.setVisibility(View.VISIBLE);
        }else{
            this.populateLabel("", label);
            label.setVisibility(View.GONE);
            labelContainer.setVisibility(View.GONE);
        }
    }



    public DisplayField populateLeft(String left) {
        this.populateLabel(left, lblLeft);
        return this;
    }
    public DisplayField populateLeft(Spannable left) {
        this.populateLabel(left, lblLeft);
        return this;
    }
    public DisplayField populateLeft(int strID) {
        this.populateLabel(strID, lblLeft);
        return this;
    }
    public DisplayField populateLeftOrHide(String left) {
        if(left!=null&&!left.isEmpty()){
            this.populateLeft(left);
        }else{
            // Hides the label and the two views listed with it by id; nothing here makes them
            // visible again.
            int[] viewIds={R.id.macrotest_left_view_1,R.id.macrotest_display_field_left,R.id.macrotest_left_view_2};
            for(int viewId:viewIds){
                View v=view.findViewById(viewId);
                v.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public DisplayField populateCenter(String center) {
        this.populateLabel(center, lblCenter);
        // The text colour is changed only for NO or NOSTAR outcomes and is not reset here for
        // other statuses; a null group or missing additional verification leaves it untouched.
        if(group!=null
                && group.getVerifyAdditional()!=null){
            if(group.getVerifyAdditional().getOutcome().getStatus()
                    ==Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NO
                    ||group.getVerifyAdditional().getOutcome().getStatus()
                    ==Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NOSTAR){
                lblCenter.setTextColor(Color.parseColor("#AA0000"));
            }
        }
        return this;
    }
    public DisplayField populateRight(String right) {
        this.populateLabel(right, lblRight);
        return this;
    }
    public DisplayField populateRightOrHide(String right) {
        if(right!=null&&!right.isEmpty()){
            this.populateRight(right);
        }else{
            int[] viewIds={R.id.macrotest_right_view_1,R.id.macrotest_display_field_right,R.id.macrotest_right_view_2};
            for(int viewId:viewIds){
                View v=view.findViewById(viewId);
                v.setVisibility(View.GONE);
            }
        }
        return this;
    }
    public DisplayField populateTop(String top) {
        this.populateLabelOrHide(top, lblTop, lblTopContainer);
        return this;
    }
    public DisplayField populateBottom(String bottom) {
        this.populateLabelOrHide(bottom, lblBottom, lblBottomContainer);
        return this;
    }

    public DisplayField addLeftIcon(int iconResourceId){
        this.lblLeft.setBackgroundResource(iconResourceId);
        return this;
    }
    public DisplayField addLeftSubIcon(int iconResourceId){
        this.lblLeft.setBackgroundResource(iconResourceId);
        return this;
    }

    /**
     * Clears the right label and shows its former text on top, which stays hidden if that text was
     * empty.
     */
    public DisplayField moveRightLabelToTop() {
        String rightLabel= (String) lblRight.getText();
        this.populateRight("");
        this.populateTop(rightLabel);
        return this;
    }

    public void setTextSizeAdjust(float sizeAdjust){

        TextView[] labels={lblTop,lblRight,lblBottom,lblLeft,lblCenter};

        // Only labels that are AutoResizeTextView instances receive the adjustment; plain
        // TextViews are left as they are.
        for(TextView lbl:labels){
            if(lbl instanceof AutoResizeTextView){
                ((AutoResizeTextView) lbl).setTextSizeAdjust(sizeAdjust);
            }
        }
    }

}
