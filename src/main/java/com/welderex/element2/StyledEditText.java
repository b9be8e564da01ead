/*
 * Builds an editable, styled text element for a creation screen and keeps its recorded properties
 * in step with what the EditText shows. setupViews inflates the field, seeds a default style and
 * attaches two helpers. A gesture listener turns taps into focus and keyboard, vertical swipes
 * into size steps and horizontal swipes into font changes. A text watcher caps the text at five
 * lines and shrinks it as lines are added. Styles arrive as a Gson object through applyProperties
 * or as a JSON string through setContent, and each applied value is stored with putProperty.
 * Remote backgrounds are filled in later by nested loader classes that retry failed fetches.
 */
package com.welderex.element2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.ui.CreatorTextFragment;
import com.welderex.utils.AppUtils;
import com.welderex.utils.HelperUtils;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import app.profile.model.DisplayDto;
import app.profile.model.SlideHolderDto;
import com.facebook.imagepipeline.common.Priority;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Suppresses the lint warning for inflating without a parent, which setupViews does; setContent
 * later sets RelativeLayout params on the field itself.
 */
@SuppressLint("InflateParams")
public class StyledEditText extends BaseElement {


    /**
     * Font paths read from a string-array resource in the constructor; cycleFont walks this array
     * with fontIndex and wraps at both ends.
     */
    private String[] fontNames = null;

    /**
     * Created in setupViews and null until then, so every method that touches it requires
     * setupViews to have run first.
     */
    public EditText textField;
    /**
     * Default style built once by ensureStyle; applyProperties compares incoming properties
     * against it and clearText reapplies it.
     */
    JsonObject style;
    /**
     * Current text size, passed to setTextSize(float) and so taken as sp. Swipes move it in steps
     * of 2 and stop at 50 going up and 12 going down, but setContent and adjustTextSize can set
     * values outside that range.
     */
    int fontSize = 28;

    /**
     * Index shared by both palettes; nextColor advances it before reading, so entry 0 is reached
     * only after wrapping past the end.
     */
    int colorIndex = 0;
    /**
     * colorPalette and shadowPalette are parallel arrays of 11 entries each, and nextColor reads
     * the same index from both. A color added here needs a matching shadow entry, or reading the
     * shadow throws at the new index.
     */
    private String[] colorPalette = {"#5B5B5B", "#FE9603", "#8600FC", "#00EBF9", "#00EBF9", "#FF5252", "#1FF30F", "#ff0000", "#ffffff", "#000000", "#00000000"};
    private String[] shadowPalette = {"#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#ffffff", "#000000", "#ffffff", "#ffffff"};

    /**
     * Position in fontNames of the font last chosen by a swipe; setupViews resets it to 0.
     */
    int fontIndex = 0;



    /**
     * Used for resources, toasts and image loads; setupViews replaces it with the context it
     * receives.
     */
    Context hostContext;


    public StyledEditText(Context context) {
        super(context);
        hostContext = context;

        fontNames = context.getResources().getStringArray(R.array.availablefonts);
    }

    /**
     * Wraps a GestureDetector and exposes no-op hooks that setupViews overrides. onTouch returns
     * the detector's result, and onDown returns true, so the listener consumes ACTION_DOWN and the
     * EditText's own touch handling does not run for it. This is why the onTap override focuses
     * the field and shows the keyboard itself.
     */
    public class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector detector;

        public SwipeTouchListener(Context context) {
            detector = new GestureDetector(context, new SwipeGestureListener());
        }

        private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the detector keep tracking the gesture, so that later
                // onFling and onSingleTapUp callbacks fire.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                SwipeTouchListener.this.onTap();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    // The axis with the larger travel decides the direction. Both the travel and
                    // the velocity on that axis must exceed 100 (pixels, and pixels per second).
                    // Example: x goes from 200 to 50 with velocityX 800, so diffX is -150, which
                    // outweighs a small diffY, and onSwipeLeft runs.
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                        }
                        result = true;
                    } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }

        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }

        public void onTap() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
        }
    }

    @Override
    public void initialize() {

    }

    /**
     * apply default params
     */
    @Override
    public void setupViews(final Context context) {

        // Inflates with a null parent, so the field has no layout params until setContent assigns
        // RelativeLayout params.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hostContext = context;
        textField = (EditText) mInflater.inflate(R.layout.edit_text, null);



        // Runs before the listeners are attached so that CreatorTextFragment.currentWidget already
        // points at the default style.
        ensureStyle();

        AppUtils.applyEditTextFont(textField, context);

        textField.setGravity(Gravity.CENTER);


        textField.requestFocus();

        // Swiping up or down changes the size by 2; swiping left picks the next font and swiping
        // right the previous one.
        final SwipeTouchListener swipeListener = new SwipeTouchListener(context) {

            public void onTap() {

                // Focus and keyboard are posted 10 ms later on the current thread's looper. The
                // keyboard is shown only when HelperUtils reports it hidden, so repeated taps do
                // not toggle it.
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textField.requestFocus();
                        if (!HelperUtils.isKeyboardVisible()) {
                            HelperUtils.showKeyboard(textField);
                        }
                    }
                }, 10);


            }

            public void onSwipeDown() {
                changeFontSize(false);
            }

            public void onSwipeUp() {
                changeFontSize(true);
            }

            public void onSwipeRight() {
                cycleFont(false);

            }

            public void onSwipeLeft() {
                cycleFont(true);

            }
        };


        // Must be created after textField is inflated, because its constructor reads
        // textField.getLayout().
        final TextChangeWatcher txtWatcher = new TextChangeWatcher(this, context);


        textField.setOnTouchListener(swipeListener);

        textField.addTextChangedListener(txtWatcher);



        // Describes this element to the slide model: a DisplayDto carrying a freshly generated css
        // id is attached, and the fixed display id and instance values are set as written.
        item = new SlideHolderDto();
        DisplayDto displayForEditText = new DisplayDto();
        displayForEditText.setId(2);
        displayForEditText.setCssId(generateId());
        item.setDisplay(displayForEditText);
        item.setInstanceOf(3);

        // After this reset, the first left swipe picks fontNames[1] and the first nextColor call
        // picks palette entry 1.
        fontIndex = 0;
        colorIndex = 0;


        // Starting shadow uses radius 3 and offset 2,2, the same shape that nextColor applies.
        textField.setShadowLayer(3, 2, 2, Color.parseColor("#FFFFFF"));
        // Lets code that holds only the view reach this element through getTag.
        textField.setTag(this);

    }

    @Override
    public void addToContainer(final ViewGroup container, final int margin) {


    }

    @Override
    public void addToContainerAnimated(final ViewGroup container, final int margin, final boolean isLastView, final int viewPos) {

    }

    @Override
    public void applyProperties(JsonObject properties) {
        // Publishes the properties as the current widget, then compares them structurally with
        // style. When they equal the default style the fragment's canvas is disabled; otherwise it
        // is enabled. This method does not reassign style, so later calls still compare against
        // the style set by ensureStyle.
        CreatorTextFragment.currentWidget = properties;
        JsonObject previous = style;
        CreatorTextFragment textFragment = CreatorActivity.cameraController.getTextFragment();

        if (null != previous && previous.equals(properties)) {
            textFragment.setCanvasEnabled(false);
        } else {
            textFragment.setCanvasEnabled(true);
        }
        applyStyle(properties);
    }

    /**
     * Each key is handled on its own; a key that is absent or JSON null leaves the current value
     * untouched. A numeric font-color is used directly as an ARGB int, but a numeric
     * font-shadowcolor is looked up as a color resource id.
     */
    private void applyStyle(JsonObject style) {
        if (null != style) {

            if (style.has("background") && !style.get("background").isJsonNull()) {
                if (style.get("background").isJsonPrimitive() && style.get("background").getAsJsonPrimitive().isString()) {

                    // A value starting with "#" becomes a solid color. A value starting with
                    // "http" shows the loading GIF first and hands the URL to DrawableUrlTask. Any
                    // other string is only recorded by the putProperty call below.
                    String backgroundString = HelperUtils.jsonElementToString(style.get("background"));
                    if (backgroundString.startsWith("#")) {
                        textField.setBackgroundColor(Color.parseColor(backgroundString));

                    } else if (backgroundString.startsWith("http")) {

                        GifDrawable spinnerDrawable = null;

                        try {

                            spinnerDrawable = new GifDrawable(hostContext.getResources(), R.drawable.loading_spinner);
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (null != spinnerDrawable) {
                            textField.setBackgroundDrawable(spinnerDrawable);
                        }

                        new DrawableUrlTask(this, backgroundString).loadImageWithCallback(backgroundString, hostContext.getApplicationContext(), Priority.HIGH);


                    }


                }
                // Runs for any non-null background, including non-string values and strings that
                // were not applied, so the recorded value can differ from what is shown.
                putProperty("background", style.get("background"));


            }

            if (style.has("font-type") && !style.get("font-type").isJsonNull()) {

                String fontPath = HelperUtils.jsonElementToString(style.get("font-type"));
                BaseElement.applyFont(textField, hostContext, fontPath, false);
                putProperty("font-type", fontPath);

            }

            if (style.has("GRAVITY") && !style.get("GRAVITY").isJsonNull()) {
                // Read here as a raw Gravity int. setContent stores a name such as "CENTER" under
                // the same key, and getAsInt cannot read that form.
                int gravityKey = style.get("GRAVITY").getAsInt();
                textField.setGravity(gravityKey);
                putProperty("GRAVITY", gravityKey);

            }


            if (style.has("font-color") && !style.get("font-color").isJsonNull()) {
                if (style.getAsJsonPrimitive("font-color").isNumber()) {
                    int fontColor = style.get("font-color").getAsInt();
                    textField.setTextColor(fontColor);
                    putProperty("font-color", fontColor);

                } else if (style.getAsJsonPrimitive("font-color").isString()) {
                    String strFontColor = HelperUtils.jsonElementToString(style.get("font-color"));
                    if (strFontColor.startsWith("#")) {
                        int c = Color.parseColor(strFontColor);
                        textField.setTextColor(c);
                        putProperty("font-color", strFontColor);


                    }
                }

            }

            if (style.has("font-shadowcolor") && !style.get("font-shadowcolor").isJsonNull()) {
                if (style.getAsJsonPrimitive("font-shadowcolor").isNumber()) {
                    int shadowColorPos = style.get("font-shadowcolor").getAsInt();
                    // A resource-id shadow gets radius 0.8 with no offset, while a hex shadow gets
                    // radius 5 here and radius 2 in setContent.
                    textField.setShadowLayer(0.8f, 0, 0, hostContext.getResources().getColor(shadowColorPos));
                    putProperty("font-shadowcolor", shadowColorPos);

                } else if (style.getAsJsonPrimitive("font-shadowcolor").isString()) {
                    String shadowColor = HelperUtils.jsonElementToString(style.get("font-shadowcolor"));
                    if (shadowColor.startsWith("#")) {
                        textField.setShadowLayer(5, 0, 0, Color.parseColor(shadowColor));
                        putProperty("font-shadowcolor", shadowColor);

                    }
                }

            }

        }
    }

    @Override
    public void setLayer(int layerLevel) {

    }

    public void setTextSizeValue(String text, float size) {
    }

    /**
     * apply render default properties, like font size, etc
     */
    @Override
    public void setContent(String content) {
        // Holds only width and height, which are applied together at the end. Keys are processed
        // in order, and a JSONException or NumberFormatException stops at that point. Keys already
        // handled stay applied, while later keys and the layout params are skipped.
        HashMap<String, String> propertyMap = new HashMap<>();

        try {
            JSONObject jsonContent = new JSONObject(content);

            // "background" takes precedence over "src"; "src" is read only when "background" is
            // absent. An Integer value is used as a drawable resource id.
            if (jsonContent.has("background")) {
                if (jsonContent.get("background") instanceof Integer) {
                    int backgroundResId = jsonContent.getInt("background");
                    textField.setBackgroundResource(backgroundResId);
                    putProperty("background", backgroundResId);


                } else if (jsonContent.get("background") instanceof String) {
                    String bgPath = jsonContent.getString("background");
                    putProperty("background", bgPath);
                    if (bgPath.startsWith("#")) {
                        textField.setBackgroundColor(Color.parseColor(bgPath));
                    } else if (bgPath.startsWith("http")) {
                        putProperty("background", bgPath);

                        GifDrawable spinnerDrawable = null;

                        try {

                            spinnerDrawable = new GifDrawable(hostContext.getResources(), R.drawable.loading_spinner);
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (null != spinnerDrawable) {
                            textField.setBackgroundDrawable(spinnerDrawable);
                            spinnerDrawable.getMinimumHeight();

                        }




                        new BackgroundUrlTask(this, bgPath).loadImageWithCallback(bgPath, hostContext.getApplicationContext(), Priority.HIGH);


                    }


                }
            } else if (jsonContent.has("src")) {
                if (jsonContent.get("src") instanceof Integer) {
                    int backgroundResId = jsonContent.getInt("src");
                    textField.setBackgroundResource(backgroundResId);
                    putProperty("src", backgroundResId);


                } else if (jsonContent.get("src") instanceof String) {
                    String bgPath = jsonContent.getString("src");
                    putProperty("src", bgPath);
                    if (bgPath.startsWith("#")) {
                        textField.setBackgroundColor(Color.parseColor(bgPath));
                    } else if (bgPath.startsWith("http")) {
                        putProperty("background", bgPath);

                        new SourceUrlTask(this, bgPath).loadImageWithCallback(bgPath, hostContext.getApplicationContext(), Priority.HIGH);


                    }


                }
            }

            if (jsonContent.has("font-type")) {
                String fontPath = jsonContent.getString("font-type");
                putProperty("font-type", fontPath);
                BaseElement.applyFont(textField, hostContext, fontPath, false);


            } else {
                // When no font is given, only the default path is recorded; the field keeps the
                // font set by AppUtils.applyEditTextFont in setupViews.
                putProperty("font-type", "fonts/BreeSerifRegular.ttf");

            }


            if (jsonContent.has("font-color")) {
                // Unlike applyStyle, an Integer here is read as a color resource id. A string
                // without "#" is still recorded but not applied.
                if (jsonContent.get("font-color") instanceof Integer) {
                    int fontColorPos = jsonContent.getInt("font-color");
                    textField.setTextColor(hostContext.getResources().getColor(fontColorPos));
                    putProperty("font-color", fontColorPos);

                } else if (jsonContent.get("font-color") instanceof String) {
                    String strFontColor = jsonContent.getString("font-color");
                    if (strFontColor.startsWith("#")) {
                        textField.setTextColor(Color.parseColor(strFontColor));
                    }
                    putProperty("font-color", strFontColor);

                }

            }


            if (jsonContent.has("font-shadowcolor")) {
                if (jsonContent.get("font-shadowcolor") instanceof Integer) {
                    int shadowColorPos = jsonContent.getInt("font-shadowcolor");
                    textField.setShadowLayer(.8f, 0, 0, hostContext.getResources().getColor(shadowColorPos));
                    putProperty("font-shadowcolor", shadowColorPos);

                } else if (jsonContent.get("font-shadowcolor") instanceof String) {
                    String shadowColor = jsonContent.getString("font-shadowcolor");
                    if (shadowColor.startsWith("#")) {
                        textField.setShadowLayer(2, 0, 0, Color.parseColor(shadowColor));
                        putProperty("font-shadowcolor", shadowColor);


                    }
                }

            }

            // Expects four integers joined by "x", in left, top, right, bottom order, passed to
            // setPadding as pixels; "10x5x10x5" pads 10, 5, 10, 5. Any other piece count is
            // ignored, and a non-numeric piece ends setContent through NumberFormatException.
            if (jsonContent.has("TEXT_PADDING")) {
                String padding = jsonContent.getString("TEXT_PADDING");
                String[] padValues = padding.split("x");
                if (padValues.length == 4) {
                    textField.setPadding(Integer.parseInt(padValues[0]), Integer.parseInt(padValues[1]), Integer.parseInt(padValues[2]), Integer.parseInt(padValues[3]));
                    putProperty("TEXT_PADDING", padding);

                }
            }


            // An empty string is skipped. A non-empty one goes through setText, which triggers
            // TextChangeWatcher and so may resize the text and store DEFAULT_TEXT again.
            if (jsonContent.has("DEFAULT_TEXT")) {
                String strDescription = jsonContent.getString("DEFAULT_TEXT");
                if (!strDescription.equals("")) {
                    textField.setText(strDescription);
                    putProperty("DEFAULT_TEXT", strDescription);

                }
            }


            // An Integer is used as sp. A string is recorded as given, then resolved. With "%",
            // HelperUtils.percentOfValue takes that percentage of 16, and a result printed as
            // "24.0" is cut at the dot to "24". Otherwise an "sp" suffix is stripped, so "20sp"
            // gives 20. Any other suffix fails the parse.
            if (jsonContent.has("font-size")) {


                if (jsonContent.get("font-size") instanceof Integer) {
                    int fontSizePos = jsonContent.getInt("font-size");
                    textField.setTextSize(fontSizePos);
                    fontSize = fontSizePos;
                    putProperty("font-size", fontSizePos);

                } else {

                    String fontSizeVal = jsonContent.getString("font-size");
                    putProperty("font-size", fontSizeVal);
                    if (fontSizeVal.contains("%"))
                    {
                        fontSizeVal = fontSizeVal.replace("%", "");
                        fontSizeVal = HelperUtils.percentOfValue(16, Float.parseFloat(fontSizeVal)) + "";
                        if (fontSizeVal.contains("."))
                            fontSizeVal = fontSizeVal.split("\\.")[0];
                    }
                    else
                    {
                        fontSizeVal = fontSizeVal.replace("sp","");
                    }

                    fontSize = Integer.parseInt(fontSizeVal);
                    textField.setTextSize(fontSize);

                }


            }


            // Zero or a negative value becomes a single line, but the raw value is what gets
            // recorded.
            if (jsonContent.has("MAXLINE")) {

                int maxLine = jsonContent.getInt("MAXLINE");
                if (maxLine > 0) {
                    textField.setMaxLines(maxLine);
                } else {
                    textField.setMaxLines(1);
                }
                putProperty("MAXLINE", maxLine);


            }

            // Only four names are recognised, case-insensitively. Any other name leaves the
            // gravity unchanged yet is still recorded.
            if (jsonContent.has("GRAVITY")) {
                String gravity = (String) jsonContent.get("GRAVITY");

                if (gravity.equalsIgnoreCase("CENTER")) {
                    textField.setGravity(Gravity.CENTER);
                } else if (gravity.equalsIgnoreCase("TOP")) {
                    textField.setGravity(Gravity.TOP);
                } else if (gravity.equalsIgnoreCase("BOTTOM")) {
                    textField.setGravity(Gravity.BOTTOM);
                } else if (gravity.equalsIgnoreCase("CENTER_HORIZONTAL")) {
                    textField.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                putProperty("GRAVITY", gravity);

            }

            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;


            // A percentage is taken of CreatorMediaFragment.cameraWidth, and any fraction is
            // dropped. Among negative numbers only MATCH_PARENT is kept; any other negative, for
            // example "-5", becomes WRAP_CONTENT. Non-negative numbers are used as pixels.
            if (jsonContent.has("width")) {
                String widthVal = jsonContent.getString("width");
                if (widthVal.contains("%")) {
                    widthVal = HelperUtils.percentOfString(widthVal, CreatorMediaFragment.cameraWidth);
                    if (widthVal.contains(".")) {
                        widthVal = widthVal.split("\\.")[0];
                    }
                    width = Integer.parseInt(widthVal);

                } else {
                    int val = Integer.parseInt(widthVal);
                    if (val < 0) {
                        if (val == ViewGroup.LayoutParams.MATCH_PARENT) {
                            width = ViewGroup.LayoutParams.MATCH_PARENT;

                        } else {
                            width = ViewGroup.LayoutParams.WRAP_CONTENT;

                        }
                    } else
                        width = val;


                }


            }
            // A percentage is taken of cameraHeight. Unlike width, a plain number is passed
            // through unchanged, negatives included.
            if (jsonContent.has("height")) {
                String heightVal = jsonContent.getString("height");
                if (heightVal.contains("%")) {
                    heightVal = HelperUtils.percentOfString(heightVal, CreatorMediaFragment.cameraHeight);
                    if (heightVal.contains("."))
                        heightVal = heightVal.split("\\.")[0];
                    height = Integer.parseInt(heightVal);


                } else
                    height = Integer.parseInt(heightVal);


            }




            // These params replace any the field already has.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            textField.setLayoutParams(lp);


            // The resolved pixel or constant values are stored, not the original percentage
            // strings.
            propertyMap.put("width", width + "");
            propertyMap.put("height", height + "");

            applyPropertyMap(propertyMap);


        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean matchesAction(String currentText) {
        // Sets size 28 directly without updating fontSize. The watcher triggered by setText may
        // then resize the text again through adjustTextSize.
        textField.setTextSize(28);
        textField.setText(currentText);
        return false;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    @Override
    public View getView() {
        return textField;
    }

    /**
     * Called by the loader classes once a remote background has been set.
     */
    protected void reportLoaded() {
        BaseElement.onWidgetLoaded();
    }

    /**
     * Loads the remote "background" from setContent. On success it decodes the file at the URI
     * path, replaces the loading GIF with it and reports the widget loaded. On failure it fetches
     * again after 1500 ms while the reported attempt is at most 2. Each Handler here binds to the
     * calling thread's Looper, so callbacks must arrive on a thread that has one.
     */
    class BackgroundUrlTask extends MediaUtils {

        final String url;
        final StyledEditText editor;


        BackgroundUrlTask(StyledEditText editor, String url) {
            this.editor = editor;
            this.url = url;
        }

        @Override
        public void onImageLoaded(boolean success, Uri imageUri, int attempt) {



            if (success) {


                String fileName = imageUri.getPath();
                Bitmap bitmapImg = editor.loadBitmap(fileName);
                final Drawable d = new BitmapDrawable(bitmapImg);

                editor.textField.setBackground(d);


                editor.reportLoaded();


            } else {
                if (attempt <= 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Passes attempt + 1 so that the attempt limit above eventually stops
                            // the retries.
                            fetchImage(url, editor.hostContext.getApplicationContext(), false, Priority.HIGH, attempt + 1);
                        }
                    }, 1500);
                }
            }


        }
    }

    /**
     * Same load-and-retry flow as BackgroundUrlTask, used for a remote "src" in setContent.
     */
    class SourceUrlTask extends MediaUtils {

        final String url;
        final StyledEditText editor;


        SourceUrlTask(StyledEditText editor, String url) {
            this.editor = editor;
            this.url = url;
        }

        @Override
        public void onImageLoaded(boolean success, Uri imageUri, int attempt) {




            if (success) {


                String fileName = imageUri.getPath();
                Bitmap bitmapImg = editor.loadBitmap(fileName);
                final Drawable d = new BitmapDrawable(bitmapImg);

                editor.textField.setBackground(d);


                editor.reportLoaded();


            } else {
                if (attempt <= 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchImage(url, editor.hostContext.getApplicationContext(), false, Priority.HIGH, attempt + 1);
                        }
                    }, 1500);
                }
            }


        }
    }

    /**
     * Same load-and-retry flow, used for remote backgrounds applied through applyStyle.
     */
    class DrawableUrlTask extends MediaUtils {

        final String url;
        final StyledEditText editor;


        DrawableUrlTask(StyledEditText editor, String url) {
            this.editor = editor;
            this.url = url;
        }

        @Override
        public void onImageLoaded(boolean success, Uri imageUri, int attempt) {




            if (success) {


                String fileName = imageUri.getPath();
                Bitmap bitmapImg = editor.loadBitmap(fileName);
                final Drawable d = new BitmapDrawable(bitmapImg);

                editor.textField.setBackground(d);


                editor.reportLoaded();


            } else {
                if (attempt <= 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchImage(url, editor.hostContext.getApplicationContext(), false, Priority.HIGH, attempt + 1);
                        }
                    }, 1500);
                }
            }


        }
    }

    /**
     * From 28, an upward swipe gives 30. At 50 or more, a toast shows and nothing changes; going
     * down, the same happens at 12 or less. The new size is applied and then recorded as an int.
     */
    private void changeFontSize(boolean increase) {
        if (increase) {
            if (fontSize < 50) {
                fontSize += 2;
            } else {

                AppUtils.showLongToast("Max size reached", hostContext);
                return;
            }
        } else {
            if (fontSize > 12) {
                fontSize -= 2;
            } else {
                AppUtils.showLongToast("Min size reached", hostContext);
                return;
            }
        }

        textField.setTextSize(fontSize);
        try {
            putProperty("font-size", (fontSize));

        } catch (Exception ex) {


        }

    }

    /**
     * Requires a non-empty fontNames array, since indexing it empty throws. With five fonts,
     * "next" from index 4 wraps to 0 and "previous" from index 0 wraps to 4. The chosen path is
     * applied and then recorded.
     */
    private void cycleFont(boolean next) {





        String fontPath = null;
        if (next) {
            if (fontIndex < fontNames.length - 1) {
                fontIndex += 1;
                fontPath = fontNames[fontIndex];

            } else {
                fontIndex = 0;
                fontPath = fontNames[fontIndex];

            }
        } else {
            if (fontIndex > 0) {
                fontIndex -= 1;
                fontPath = fontNames[fontIndex];

            } else {
                fontIndex = fontNames.length - 1;
                fontPath = fontNames[fontIndex];

            }
        }
        BaseElement.applyFont(textField, hostContext, fontPath, true);
        try {
            putProperty("font-type", fontPath);
        } catch (Exception ex) {

        }

    }


    /**
     * Advances through the palette and wraps: from the last index, 10, it goes back to 0. Text
     * color and a radius 3, 2,2-offset shadow are applied from the same index, both are recorded,
     * and the chosen color string is returned.
     */
    public String nextColor() {

        String selectColor = "";
        String selectShadowColor = "";


        if (colorIndex < colorPalette.length - 1) {
            colorIndex += 1;
            selectColor = colorPalette[colorIndex];
            selectShadowColor = shadowPalette[colorIndex];

        } else {

            colorIndex = 0;
            selectColor = colorPalette[colorIndex];
            selectShadowColor = shadowPalette[colorIndex];
        }

        if (selectColor.startsWith("#")) {
            int c = Color.parseColor(selectColor);
            textField.setTextColor(c);
            textField.setShadowLayer(3, 2, 2, Color.parseColor(selectShadowColor));

            try {
                putProperty("font-color", selectColor);
                putProperty("font-shadowcolor", selectShadowColor);
            } catch (Exception ex) {

            }
        }


        return selectColor;


    }

    /**
     * Builds the default style only once; later calls just republish the existing object as the
     * current widget.
     */
    private void ensureStyle() {


        if (null != style) {
            CreatorTextFragment.currentWidget = style;
        } else {

            style = new JsonObject();
            try {
                style.addProperty("font-color", "#5B5B5B");
                style.addProperty("font-shadowcolor", "#ffffff");
                style.addProperty("font-type", "fonts/BreeSerifRegular.ttf");
                style.addProperty("DEFAULT_TEXT", "");

                CreatorTextFragment.currentWidget = style;
            } catch (Exception ex) {
                ex.printStackTrace();

            }

        }
    }

    /**
     * Because style is passed to applyProperties, it equals the stored style, so the canvas is
     * disabled after clearing.
     */
    public void clearText() {
        textField.setText("");
        applyProperties(style);
    }


    /**
     * Snapshots the text before each edit. Ten ms after the edit, once the layout has updated, it
     * enforces the line limit, resizes the text and records the text as DEFAULT_TEXT. The layout
     * captured in the constructor is replaced on each run.
     */
    class TextChangeWatcher implements TextWatcher {
        final Context context;
        final StyledEditText editor;
        String previousText;
        Layout layout;

        TextChangeWatcher(StyledEditText editor, Context context) {
            this.editor = editor;
            this.context = context;
            layout = editor.textField.getLayout();
            previousText = null;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {



            // This snapshot is both the text restored on revert and the length that decides
            // whether the edit grew the text.
            previousText = editor.textField.getText().toString();


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {

            // Wait for the layout to be updated before checking the line count
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    layout = editor.textField.getLayout();
                    if (null != layout) {


                        // s is read when the runnable runs, so it reflects the text 10 ms after
                        // the change.
                        int currentLen = s.toString().length();
                        int previousLen = previousText.length();

                        Layout l = editor.textField.getLayout();
                        if(null!=l) {

                            int lineLimit = 5;
                            // Example: an edit that lengthens the text to six lines shows the
                            // toast and restores the trimmed snapshot, with the cursor at the end.
                            // The restore fires the watcher again, but the text is now shorter
                            // than its snapshot, so it is not reverted a second time.
                            if (layout.getLineCount() > lineLimit && currentLen > previousLen) {

                                Toast.makeText(context, "Only " + lineLimit + " lines are allowed", Toast.LENGTH_SHORT).show();
                                editor.textField.setText(previousText.trim());
                                editor.textField.setSelection(editor.textField.getText().length());

                            }


                            // Runs even after a revert, using the lengths measured before the
                            // revert.
                            editor.adjustTextSize(layout, currentLen, previousLen);



                        }


                        editor.setTextSizeValue("" + editor.textField.getText(), editor.fontSize);
                        editor.putProperty("DEFAULT_TEXT", "" + editor.textField.getText());




                    }
                }
            }, 10);

        }

    }

    // Shrinks the text when lines are added; while text grows the current size is kept
    private void adjustTextSize(Layout l, int currentLen, int previousLen) {
        // The fit size always starts from 28. Example: fontSize 28 on one line gives 26, which is
        // smaller, so 26 is applied. Typing more on that line gives 26 again and, since the text
        // grew, the size stays 26. Deleting text takes the fit size. A size swiped up to 40 drops
        // to 24 once the text spans two lines.
        int newSize = calcFitFontSize(l, 28);
        if (newSize < fontSize) {
            textField.setTextSize(newSize);
            fontSize = newSize;

        } else {
            if (currentLen > previousLen) {
                textField.setTextSize(fontSize);

            } else {
                fontSize = newSize;
                textField.setTextSize(fontSize);

            }
        }
        putProperty("font-size", fontSize);

    }

    // Reduces the starting size by 2 per line, up to 10 for five or more lines
    private int calcFitFontSize(Layout l, int startingSize) {
        // Example: a start of 28 over three lines returns 22. Any count other than 1 to 4 takes
        // the last branch and returns the start minus 10.
        int lineCount = l.getLineCount();
        int newSize;

        if (lineCount == 1) {
            newSize = startingSize - 2;
        } else if (lineCount == 2) {
            newSize = startingSize - 4;
        } else if (lineCount == 3) {
            newSize = startingSize - 6;
        } else if (lineCount == 4) {
            newSize = startingSize - 8;
        } else {
            newSize = startingSize - 10;
        }

        return newSize;
    }

    /** The EditText that holds the element's text. */
    public EditText getInputView() {
        // Returns the same object as getView, typed as EditText, and is null before setupViews.
        return textField;
    }
}
