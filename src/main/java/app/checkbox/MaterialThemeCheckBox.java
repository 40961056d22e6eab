package app.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.n0_2;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.q_2;

import d4.c_2;

import s3.b_2;
import s3.j_2;
import s3.k;

/** CheckBox implementation using the color scheme of the theme. */
public class MaterialThemeCheckBox extends n0_2 {
  // The state sets of the CheckBox, in the order of the tint colors.
  private static final int[][] checkedStateSets =
      new int[][] {
          new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };

  private ColorStateList materialThemeTintList;
  private static final int defStyleRes = j_2.o;
  private boolean useMaterialThemeColors;

  public MaterialThemeCheckBox(
      Context context, AttributeSet attrs) {
    this(context, attrs, b_2.B);
  }

  public MaterialThemeCheckBox(
      Context context, AttributeSet attrs, int defStyleAttr) {
    super(i4.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

    context = getContext();

    TypedArray a =
        q_2.h(
            context,
            attrs,
            k.p3,
            defStyleAttr,
            defStyleRes);
    if (a.hasValue(k.q3)) {
      CompoundButtonCompat.setButtonTintList(
          this,
          c_2.a(context, a, k.q3));
    }
    useMaterialThemeColors = a.getBoolean(k.r3, false);
    a.recycle();
  }

  // Builds the tint list for the checked, unchecked and disabled states from the theme colors.
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeTintList == null) {
      int[] colorStatesList = new int[checkedStateSets.length];
      int colorPrimary = w3.a_2.c(this, b_2.g);
      int colorControlActivated =
          w3.a_2.c(this, b_2.i);
      int colorOnSurface = w3.a_2.c(this, b_2.l);

      colorStatesList[0] = w3.a_2.f(colorOnSurface, colorPrimary, 1f);
      colorStatesList[1] = w3.a_2.f(colorOnSurface, colorControlActivated, 0.54f);
      colorStatesList[2] = w3.a_2.f(colorOnSurface, colorControlActivated, 0.38f);
      colorStatesList[3] = w3.a_2.f(colorOnSurface, colorControlActivated, 0.38f);

      materialThemeTintList = new ColorStateList(checkedStateSets, colorStatesList);
    }
    return materialThemeTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors && CompoundButtonCompat.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  /**
   * setter for whether or not to use material theme colors.  Set to true to
   * to use Material theme colors for the checked state of CheckBox,
   * or false to unset the color
   *
   * @param useMaterialThemeColors whether or not to use material theme colors
   */
  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    CompoundButtonCompat.setButtonTintList(
        this,
        useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }
}
