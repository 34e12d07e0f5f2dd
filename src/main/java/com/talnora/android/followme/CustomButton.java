/*
 * A Button that paints its own face in draw. It draws a rounded rectangle in buttonColor, two
 * translucent vertical gradients meeting at 80% of the face height, centered text, and a thin
 * black outline. The color comes from the first constructor, or, when inflated from XML, from
 * themeButtonColor in "Prefs", defaulting to DEFAULT_BUTTON_COLOR. The text drawn is whatever was
 * last passed to setText(String). draw does not call super.draw.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CustomButton extends Button {
	public static final String DEFAULT_BUTTON_COLOR = "#3388cc";
	private String text;
	int textSize = 25;
	int textColor = Color.WHITE;
	int buttonColor;
	SharedPreferences prefs;
	Typeface typeFace = Typeface.DEFAULT_BOLD;
	Context ctx;
	
	public CustomButton(Context context, int customButtonColor, int customTextSize, int customTextColor) {
		super(context);
		ctx = context;
		textSize = customTextSize;
		textColor = customTextColor;
		buttonColor = customButtonColor;
		init();
	}
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;

		prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String hexColor = prefs.getString("themeButtonColor", DEFAULT_BUTTON_COLOR);
		// Short "#rgb" colors are expanded by doubling each digit: "#3a7" becomes "#33aa77", and
		// then Color.parseColor reads it.
		if (hexColor.length() == 4) {
			StringBuilder mutableHexColor = new StringBuilder(hexColor.substring(0, 2));
			mutableHexColor.append(hexColor.charAt(1));
			mutableHexColor.append(hexColor.charAt(2));
			mutableHexColor.append(hexColor.charAt(2));
			mutableHexColor.append(hexColor.charAt(3));
			mutableHexColor.append(hexColor.charAt(3));
			hexColor = mutableHexColor.toString();
			this.buttonColor = Color.parseColor(hexColor);
		} else {
			this.buttonColor = Color.parseColor(hexColor);
		}
		init();
	}
	
	/**
	 * With the XML constructor, textSize and textColor keep their defaults of 25 and white.
	 */
	private void init() {
		this.setTextColor(textColor);
		this.setGravity(Gravity.CENTER);
	}
	
	/**
	 * The text is stored in a field and drawn in draw. The call to invalidate triggers a repaint.
	 */
	public void setText(String bText) {
		text = bText;
		invalidate();
	}

	public void draw(Canvas canvas) {
		
		int cornerRadius = 7;
		Paint p1 = new Paint();
		p1.setColor(buttonColor);
		// The bottom padding is reset to 5 on every draw. The face then ends 5 pixels above the
		// bottom; for a height of 50, it spans 0 to 45.
		this.setPadding(0, 0, 0, 5);
		
		Rect r1 = new Rect(0,0,this.getWidth(), this.getHeight()-this.getPaddingBottom());
		RectF rF1 = new RectF(r1);
		p1.setAntiAlias(true);
		canvas.drawRoundRect(rF1,cornerRadius, cornerRadius, p1);
		
		
		//first gradient
		int startColor = Color.argb(51, 255, 255, 255);
		int endColor = Color.argb(25, 100, 100, 100);
		// The gradient runs from the face bottom up to 80% of its height, which is 45 down to 36
		// in the example. CLAMP extends the end color above that point.
		Shader firstGrad = new LinearGradient((this.getWidth()/2),(this.getHeight()-this.getPaddingBottom()),(this.getWidth()/2),(int)((this.getHeight()-this.getPaddingBottom())*.8),startColor, endColor, Shader.TileMode.CLAMP);
		Paint paint1 = new Paint();
		paint1.setShader(firstGrad);
		canvas.drawRect( new RectF(0, 0, this.getWidth(), (this.getHeight()-this.getPaddingBottom())), paint1);
	
		
		//second gradient
		startColor = Color.argb(25, 100, 100, 100);
		endColor = Color.argb(38, 255, 255, 255);
		// The second gradient continues from the 80% line (36) up to the top (0), fading to a
		// light white.
		Shader secondGrad = new LinearGradient((this.getWidth()/2),((int)((this.getHeight()-this.getPaddingBottom())*.8)),(this.getWidth()/2),0,startColor, endColor, Shader.TileMode.CLAMP);
		Paint paint2 = new Paint();
		paint2.setShader(secondGrad);
		canvas.drawRect( new RectF(0, 0, this.getWidth(), (this.getHeight()-this.getPaddingBottom())), paint2);
		
		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeFace);
		textPaint.setAntiAlias(true);
		// With Align.CENTER the text is centered on this x; subtracting half the character count
		// shifts it only slightly left.
		int xCord=(this.getWidth()/2)-(text.length()/2);
		
		// The baseline sits at half the face height plus half the text size: 45/2 + 25/2 = 22 + 12
		// = 34 in integer math.
		canvas.drawText(text, xCord, ((this.getHeight()-this.getPaddingBottom())/2)+(textSize/2), textPaint);
		
		//outline rndrect
		
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(0.2f);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setShadowLayer(12, 0, (this.getHeight()), 0xFF555555);
		// The rectangle is inset by 1 pixel on the right and bottom so the stroke stays inside the
		// face.
		Rect r3 = new Rect(0,0,this.getWidth()-1, (this.getHeight()-this.getPaddingBottom()-1)	);
		RectF rF3 = new RectF(r3);
		canvas.drawRoundRect(rF3,cornerRadius, cornerRadius, textPaint);
	}
}
