/*
 * A LinearLayout that measures itself with the width spec in both directions, so its height
 * follows its width. The setters cast child 0 to ImageView as the icon and child 1 to TextView as
 * the label, so inflated layouts must supply the children in that order.
 */
package pt.pritedor.unicorn.layouts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SquareButton extends LinearLayout {

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY 300px width, the height is also measured as EXACTLY 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    public void setText(String newText) {
        TextView text = (TextView) getChildAt(1);
        text.setText(newText);
    }

    public void setTextColor(int newTextColor) {
        TextView text = (TextView) getChildAt(1);
        text.setTextColor(newTextColor);
    }

    /**
     * Only the top drawable is used, and it is placed on the icon child. The other three are
     * ignored.
     */
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        ImageView icon = (ImageView) getChildAt(0);
        icon.setImageDrawable(top);
    }

    @Override
    public void setSelected(boolean selected) {
        TextView text = (TextView) getChildAt(1);
        text.setSelected(selected);
    }
}
