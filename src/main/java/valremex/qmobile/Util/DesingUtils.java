/*
 * Applies configurable look-and-feel values to activities and views: theme style, accent color,
 * background color, toolbar icon, and text styling for each controller or column. Most methods
 * build a DatabaseFactory, read a named key through TelephonyUtils.getAppConfigValue, and apply
 * the value only when it is non-empty, so an unset key leaves the platform default in place. Color
 * strings go through Color.parseColor. Gravity and typeface-style names are turned into framework
 * constants by reflection. The toolbar icon is decoded once and kept in ImageFactory for later
 * calls.
 */
package valremex.qmobile.Util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valremex.qmobile.Factory.DatabaseFactory;
import valremex.qmobile.Factory.ImageFactory;
import valremex.qmobile.Objects.Column;
import valremex.qmobile.Objects.Controller;
import valremex.qmobile.R;

/**
 * Provides utility methods to modify the app design such as; theme, colors, controller design, column design
 */

public class DesingUtils {

    /**
     * Sets the app theme, this will be applied to any activity
     */
    public static void setTheme(Context context) {
        DatabaseFactory databaseFactory = new DatabaseFactory(context);
        // The ThemeColor value is used as the name of a style resource in this package.
        // getIdentifier returns 0 when no such style exists, and then the current theme is kept.
        // For the theme to reach inflated views, this has to run before the activity inflates its
        // layout.
        int res = context.getResources().getIdentifier(TelephonyUtils.getAppConfigValue(context,databaseFactory,"ThemeColor"), "style", context.getPackageName());
        if(res != 0)
            context.setTheme(res);
    }

    /**
     * Reads AccentColor and parses it into an ARGB int, for example "#3F51B5" gives an opaque
     * color. An empty value falls back to #FF9100. A value Color.parseColor cannot read throws
     * IllegalArgumentException to the caller.
     */
    public static int getAccentColor(Context context) {
        DatabaseFactory databaseFactory = new DatabaseFactory(context);
        String color = TelephonyUtils.getAppConfigValue(context,databaseFactory,"AccentColor");
        if (!color.isEmpty())
            return Color.parseColor(color);
        else
            return Color.parseColor("#FF9100");
    }

    /**
     * Paints the window's decor view with BackgroundColor, behind every view of the activity. With
     * an empty value the theme's background stays.
     */
    public static void setBackgroundColor(Activity activity) {
        DatabaseFactory databaseFactory = new DatabaseFactory(activity);
        String color = TelephonyUtils.getAppConfigValue(activity,databaseFactory,"BackgroundColor");
        if (!color.isEmpty())
            activity.getWindow().getDecorView().setBackgroundColor(Color.parseColor(color));
    }
    public static void setViewAccentColor(Context context,View view){

         int color = getAccentColor(context);

            // Zero means a fully transparent black accent such as "#00000000"; the default
            // "#FF9100" is never zero.
            if(color != 0){

                Drawable d = view.getBackground();
                // SRC_ATOP draws the accent only over the background's existing pixels and keeps
                // their alpha, so the shape stays and only the color changes. The filter goes on
                // the drawable the view already holds, so the view must have a background.
                d.setColorFilter( color, PorterDuff.Mode.SRC_ATOP);
            }
    }

    public static void setListAccentColor(Context context,ListView listView) {
        int color = getAccentColor(context);
        if(color != 0){
            // setDivider takes the divider height from the drawable's intrinsic height, which a
            // ColorDrawable does not have. That is why the 2-pixel height is set after it.
            listView.setDivider(new ColorDrawable(color));
            listView.setDividerHeight(2);
        }
    }

    public static void setIcon(final Context context, TextView textView, String icon, String position) {
        Resources resources = null;
        try {
            resources = context.getResources();
            // The icon string is a drawable resource name. An unknown name gives id 0, so the
            // getDrawable call throws Resources.NotFoundException. The catch only prints it and
            // leaves the text view unchanged.
            final int resourceId = resources.getIdentifier(icon, "drawable", context.getPackageName());
            Drawable drawable;

            // Context.getDrawable exists from API 21; older devices use the Resources overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = context.getDrawable(resourceId);
            else
                drawable = context.getResources().getDrawable(resourceId);

            if (drawable != null) {
                // SRC_IN keeps only the icon's alpha and fills it with the accent color, so any
                // icon renders as an accent-colored silhouette.
                drawable.setColorFilter(getAccentColor(context), PorterDuff.Mode.SRC_IN);
                // Only "left", "up", "right" and "down" place the icon, and each one replaces all
                // four compound drawables. Any other position string leaves the view as it was.
                switch (position) {
                    case "left":
                        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        break;
                    case "up":
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        break;
                    case "right":
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                        break;
                    case "down":
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                        break;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the toolbar icon
     */
    public static void setToolbar(AppCompatActivity activity) {
        Toolbar myToolbar = activity.findViewById(R.id.toolbar);

        DatabaseFactory databaseFactory = new DatabaseFactory(activity);

        activity.setSupportActionBar(myToolbar);

        // The decoded icon is cached in ImageFactory, so the configuration is read and the file
        // decoded only while the cache is empty; later calls reuse the bitmap. AppIcon is a file
        // name relative to the image directory, sampled toward 32x32. With no name, the bundled
        // qmobile drawable is used.
        if (ImageFactory.getAppIcon() == null) {
            String appIconPath = TelephonyUtils.getAppConfigValue(activity, databaseFactory, "AppIcon");
            if (!appIconPath.isEmpty()) {
                ImageFactory.setAppIcon(ImageFactory.decodeSampledBitmapFromPath(TelephonyUtils.getImageDirectory(activity) + appIconPath, 32, 32, activity));
            } else {
                ImageFactory.setAppIcon(ImageFactory.decodeResource(activity.getResources(), R.drawable.qmobile));
            }
        }

        myToolbar.setNavigationIcon(new BitmapDrawable(activity.getResources(), ImageFactory.getAppIcon()));
    }

    /**
     * Sets the controller specific design
     */
    public static void setControllerDesign(Controller controller, TextView textView){

         if(!(controller.getColor() == null) && !controller.getColor().isEmpty()){
            textView.setTextColor(Color.parseColor(controller.getColor()));
        }

        // The size is a string parsed as an integer in sp, so "14" gives 14sp text and "0" leaves
        // the size alone. A non-numeric value throws NumberFormatException.
        if(!(controller.getSize() == null) && !controller.getSize().isEmpty() && (Integer.valueOf(controller.getSize()) != 0)){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(controller.getSize()));
        }

        if(!(controller.getGravity() == null) && !controller.getGravity().isEmpty()){
            try {
                // Reflection maps a constant name to its value, for example "CENTER" to
                // Gravity.CENTER. An unknown name throws NoSuchFieldException, which is printed,
                // and the gravity stays unchanged.
                textView.setGravity(Gravity.class.getField(controller.getGravity()).getInt(null));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if(!(controller.getStyle() == null) && !controller.getStyle().isEmpty()){
            try {
                // Same lookup on Typeface, so "BOLD" or "ITALIC" selects that style on the current
                // typeface.
                textView.setTypeface(null, Typeface.class.getField(controller.getStyle()).getInt(null));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the column specific design
     */
    public static void setColumnDesign(Column column, TextView textView){

        if(!(column.getColumnColor() == null) && !column.getColumnColor().isEmpty()){
            textView.setTextColor(Color.parseColor(column.getColumnColor()));
        }

        // Unlike the controller's, the column size is already an int, and 0 means no size was
        // configured.
        if(!(column.getColumnSize() == 0)){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, column.getColumnSize());
        }

        if(!(column.getColumnGravity() == null) && !column.getColumnGravity().isEmpty()){
            try {
                textView.setGravity(Gravity.class.getField(column.getColumnGravity()).getInt(null));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if(!(column.getColumnStyle() == null) && !column.getColumnStyle().isEmpty()){
            try {
                textView.setTypeface(null, Typeface.class.getField(column.getColumnStyle()).getInt(null));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setBackgroundColorFragment(Activity activity) {
        // Only layouts holding the display_fragment_manager_content frame are painted; other
        // activities are skipped without error.
        FrameLayout viewGroup = activity.findViewById(R.id.display_fragment_manager_content);
        if (viewGroup != null) {
            DatabaseFactory databaseFactory = new DatabaseFactory(activity);
            String color = TelephonyUtils.getAppConfigValue(activity, databaseFactory, "BackgroundColor");
            if (!color.isEmpty())
                viewGroup.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Colors only the drop-down popup of the spinner, not the closed spinner.
     */
    public static void setSpinnerBackgroundColor(Activity activity, Spinner spinner) {
        DatabaseFactory databaseFactory = new DatabaseFactory(activity);
        String color = TelephonyUtils.getAppConfigValue(activity, databaseFactory, "BackgroundColor");
        if (!color.isEmpty())
            spinner.setPopupBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
    }

    public static void setViewBackground(Activity activity, ImageView view) {
        DatabaseFactory databaseFactory = new DatabaseFactory(activity);
        String color = TelephonyUtils.getAppConfigValue(activity, databaseFactory, "BackgroundColor");
        if (!color.isEmpty())
            view.setBackgroundColor(Color.parseColor(color));
    }

    public static void setStyle(DialogFragment fragment, Context context) {
        DatabaseFactory databaseFactory = new DatabaseFactory(context);
        // Applies the CustomDialog style with a normal frame whatever the configuration holds.
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    public static int getThemeId(Activity activity) {
        int id = 0;
        try {
            // getThemeResId is looked up by reflection on ContextThemeWrapper, which Activity
            // extends. Any reflection failure is printed, and the initial 0 is returned.
            Method method = ContextThemeWrapper.class.getMethod("getThemeResId");
            method.setAccessible(true);
            id = (Integer) method.invoke(activity);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return id;
    }
}
