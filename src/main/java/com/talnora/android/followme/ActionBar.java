/*
 * A custom drawn title bar with an optional left button, a title and any number of right buttons,
 * each either a Drawable or a String label. Buttons are stored as plain Objects and told apart
 * with instanceof at draw time. draw lays out the buttons and records their widths, and
 * onTouchEvent uses those recorded widths to map a tap to a button index passed to the listener,
 * so hit testing reflects the last drawn layout. Sizes come from the screen density in
 * initActionBar.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;

public class ActionBar extends View {
    public interface ActionBarOnItemPressedListener {
        void onItemPressed(ActionBar actionBar, int button);
    }
    private ActionBarOnItemPressedListener onItemPressedListener;

    /**
     * Each button is a Drawable, a String, or null for none; other types draw with zero width.
     */
    private Object leftButton;
    private String text;
    private ArrayList<Object> rightButtons;

    private int height; //height is also the width of left/right drawable buttons
    private int paddingThickness;
    private int textSize;
    private int textColor;

    private int leftButtonWidth;
    /**
     * Kept index-aligned with rightButtons; entries are 0 until draw measures them, so taps before
     * the first draw cannot reach a right button.
     */
    private ArrayList<Integer> rightButtonWidths;

    private boolean leftJustifyText = true;

    public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
        this.onItemPressedListener = listener;
    }

    public ActionBar(Context context) {
        super(context);
        initActionBar();
    }

    /**
     * Styled attributes are read by index: 0 is the text color, 1 the title, 2 and 5 a left
     * drawable or left label, 3 and 6 a first right drawable or label, and 4 a further right
     * drawable added after it.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initActionBar();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);

        setTextColor(a.getColor(0, Color.WHITE));
        this.text = SyncEngine.localizeString(context, a.getString(1));
        Drawable d = a.getDrawable(3);
        if (d != null) {
            rightButtons.add(d);
            rightButtonWidths.add(0);
        }
        else {
            String str = a.getString(6);
            if (str != null) {
                rightButtons.add(str);
                rightButtonWidths.add(0);
            }
        }
        d = a.getDrawable(4);
        if (d != null) {
            addRightButton(d);
        }
        leftButton = a.getDrawable(2);

        if (leftButton == null) {
            String str = a.getString(5);
            if (str != null) {
                leftButton = str;
            }
        }
        a.recycle();
    }

    private void initActionBar() {
        rightButtons = new ArrayList<Object>();
        rightButtonWidths = new ArrayList<Integer>();

        PaintDrawable pd = new PaintDrawable();
        pd.setShape(new RectShape());
        pd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, height, Color.argb(255, 80, 80, 80), Color.BLACK, Shader.TileMode.MIRROR);

            }
        });
        this.setBackgroundDrawable(pd);

        // Sizes are scaled from a 160 dpi baseline; at 240 dpi the scale is 1.5, giving a 72 px
        // bar, 12 px padding and an 18 px button text size.
        double scale = getContext().getResources().getDisplayMetrics().densityDpi / 160.0;
        height = (int) (48.0*scale);
        paddingThickness = (int) (8.0*scale);
        textSize = (int) (12.0*scale);
    }

    /**
     * Drawable buttons are height-wide squares inset by the padding; labels are at least height
     * wide, else their text width plus padding on both sides, with the text centered. The baseline
     * (height/2) - ascent/2 drops the text by half its ascent, since ascent is negative, which
     * roughly centers it vertically. The title uses twice the button text size.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Paint lineColor = new Paint();
        lineColor.setColor(Color.argb(255, 80, 80, 80));
        canvas.drawLine(0, this.getHeight()-1, this.getWidth(), this.getHeight()-1, lineColor);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(textColor);

        Rect textBounds = new Rect();

        if (leftButton != null) {
            if (leftButton instanceof Drawable) {
                leftButtonWidth = height;
                Drawable d = (Drawable) leftButton;
                d.setBounds(new Rect(
                        paddingThickness, paddingThickness,
                        height-paddingThickness, height-paddingThickness
                        ));
                d.draw(canvas);
            }
            else if (leftButton instanceof String) {
                String text = (String) leftButton;

                p.setTextSize(textSize);
                p.getTextBounds(text, 0, text.length(), textBounds);
                leftButtonWidth = Math.max(textBounds.width() + paddingThickness*2, height);
                int textOffset = (leftButtonWidth - textBounds.width())/2;
                canvas.drawText(text, textOffset, (height/2)-(p.ascent()/2.0f), p);
            }
            else {
                leftButtonWidth = 0;
            }
            canvas.drawLine(leftButtonWidth, 0, leftButtonWidth, getHeight(), lineColor);
        }

        p.setTextSize(textSize*2);
        if (text != null) {
            if (leftJustifyText) {
                canvas.drawText(text, leftButtonWidth+paddingThickness, (height/2)-(p.ascent()/2.0f), p);
            }
            else {
                p.getTextBounds(this.text, 0, this.text.length(), textBounds);
                canvas.drawText(text, (getWidth()-textBounds.width())/2, (height/2)-(p.ascent()/2.0f), p);
            }
        }

        // Right buttons are placed from the right edge leftward, starting with the last index, so
        // index 0 ends up leftmost; each width is stored for onTouchEvent.
        int x = getWidth();
        for (int i = rightButtons.size()-1; i >= 0; --i) {
            Object button = rightButtons.get(i);
            if (button instanceof Drawable) {
                rightButtonWidths.set(i, height);
                x -= height;
                Drawable d = (Drawable) button;
                d.setBounds(new Rect(
                        paddingThickness+x, paddingThickness,
                        height+x-paddingThickness, height-paddingThickness
                        ));
                d.draw(canvas);
            }
            else if (button instanceof String) {
                String text = SyncEngine.localizeString(getContext(), (String) button);
                p.setTextSize(textSize);
                p.getTextBounds(text, 0, text.length(), textBounds);
                int buttonWidth = Math.max(textBounds.width() + paddingThickness*2, height);
                rightButtonWidths.set(i, buttonWidth);
                x -= buttonWidth;
                int textOffset = (buttonWidth - textBounds.width())/2;
                canvas.drawText(text, x+textOffset, (height/2)-(p.ascent()/2.0f), p);
            }
            else {
                rightButtonWidths.add(0);
            }
            canvas.drawLine(x, 0, x, this.getHeight(), lineColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;

        if (MeasureSpec.getMode(pWidthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            result = MeasureSpec.getSize(pWidthMeasureSpec);
        }
        else {
            result = 100;
        }

        return result;
    }

    /**
     * The bar keeps its density-scaled height whatever the parent's height spec asks for.
     */
    private int measureHeight(int pHeightMeasureSpec) {
        return height;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setText(String text) {
        this.text = SyncEngine.localizeString(getContext(), text);
    }

    /**
     * Walks from the right edge leftward, subtracting stored widths until x is at or left of the
     * tap. With a 480 px bar and two 96 px buttons, a tap at 400 stops at index 1 with x 384, so
     * button 1 is reported. A tap at 100 exhausts both buttons with x 288, which is not left of
     * the tap, so nothing fires. A tap inside the left button's drawn width reports -1 first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int button_id = rightButtons.size();
            int x = getWidth();
            while (x > event.getX() && button_id > 0) {
                button_id--;
                x -= rightButtonWidths.get(button_id);
            }
            if (event.getX() < leftButtonWidth && leftButton != null) {
                if (onItemPressedListener != null) {
                    onItemPressedListener.onItemPressed(this, -1);
                }
            }
            else if (button_id >= 0 && x < event.getX()) {
                if (onItemPressedListener != null) {
                    onItemPressedListener.onItemPressed(this, button_id);
                }
            }
        }
        //intercept all touch events
        return true;
    }

    public void clearButtons() {
        leftButton = null;
        rightButtons.clear();
        rightButtonWidths.clear();
        invalidate();
    }

    public void setLeftButton(Object btn) {
        leftButton = btn;
        leftButtonWidth = 0;
        invalidate();
    }

    public void addRightButton(Object btn) {
        rightButtons.add(btn);
        rightButtonWidths.add(0);
        invalidate();
    }

    /**
     * If index is past the end, the button is appended and the call repeats until the list is long
     * enough, so a gap is padded with copies of btn. The width is reset to 0 until the next draw
     * measures it.
     */
    public void setRightButton(Object btn, int index) {
        try {
            rightButtons.set(index, btn);
        }
        catch (IndexOutOfBoundsException e) {
            addRightButton(btn);
            setRightButton(btn, index);
        }
        rightButtonWidths.set(index, 0);
        invalidate();
    }

    public void removeRightButtons() {
        rightButtons = new ArrayList<Object>();
        rightButtonWidths = new ArrayList<Integer>();
    }

}
