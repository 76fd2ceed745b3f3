/*
 * Fixed integer resource IDs, grouped into nested classes by resource kind: styles, strings,
 * layouts, view ids and dimensions. Each is a static final int literal, so the compiler inlines
 * the value into every class that reads it; after a change here, those classes must be recompiled
 * or they keep the old number. The fields are plain ints, so nothing ties a value to its kind, and
 * an ID from one group passed where another kind is expected still compiles.
 */
package com.google.vr.cardboard;

/** Defined inline resources accessible through Cardboard SDK java classes. */
public final class ResourceIds {
  /**
   * Style resource IDs, the kind of value Context.setTheme accepts.
   */
  public static final class Styles {
    public static final int GvrDialogTheme = 2131820753;
    public static final int NoSystemUI = 2131820754;
    public static final int UiButton = 2131820934;
    public static final int VrActivityTheme = 2131820935;
  }
  
  /**
   * String resource IDs, resolved to text with Context.getString or Resources.getString.
   */
  public static final class Strings {
    public static final int back_button_content_description = 2131755195;
    public static final int cancel_button = 2131755234;
    public static final int dialog_button_got_it = 2131755287;
    public static final int dialog_button_open_help_center = 2131755288;
    public static final int dialog_message_incompatible_phone = 2131755289;
    public static final int dialog_message_no_cardboard = 2131755290;
    public static final int dialog_title = 2131755291;
    public static final int dialog_title_incompatible_phone = 2131755292;
    public static final int dialog_title_vr_core_not_enabled = 2131755294;
    public static final int dialog_title_vr_core_not_installed = 2131755295;
    public static final int dialog_title_warning = 2131755296;
    public static final int dialog_vr_core_not_enabled = 2131755297;
    public static final int dialog_vr_core_not_installed = 2131755298;
    public static final int go_to_playstore_button = 2131755367;
    public static final int go_to_vr_listeners_settings_button = 2131755368;
    public static final int no_browser_text = 2131755441;
    public static final int place_your_phone_into_cardboard = 2131755467;
    public static final int place_your_viewer_into_viewer_format = 2131755468;
    public static final int settings_button_content_description = 2131755518;
    public static final int setup_button = 2131755519;
    public static final int switch_viewer_action = 2131755540;
    public static final int switch_viewer_prompt = 2131755541;
    public static final int gvr_vr_mode_component = 2131755373;
  }
  
  /**
   * Layout resource IDs, the kind of value LayoutInflater.inflate takes to build a view tree.
   */
  public static final class Layouts {
    public static final int back_button = 2131492902;
    public static final int settings_button = 2131492952;
    public static final int transition_view = 2131492960;
    public static final int ui_layer = 2131492961;
    public static final int ui_layer_with_portrait_support = 2131492962;
  }
  
  /**
   * View IDs, the kind of value findViewById takes.
   */
  public static final class Ids {
    public static final int back_button = 2131296325;
    public static final int divider = 2131296398;
    public static final int transition_bottom_frame = 2131296681;
    public static final int transition_frame = 2131296683;
    public static final int transition_icon = 2131296684;
    public static final int transition_question_text = 2131296687;
    public static final int transition_switch_action = 2131296689;
    public static final int transition_text = 2131296690;
    public static final int transition_top_frame = 2131296691;
    public static final int ui_alignment_marker = 2131296693;
    public static final int ui_back_button = 2131296694;
    public static final int ui_back_button_holder = 2131296695;
    public static final int ui_settings_button = 2131296697;
    public static final int ui_settings_button_holder = 2131296698;
  }
  
  /**
   * Dimension resource IDs, turned into pixel sizes with Resources.getDimensionPixelSize or a
   * related method.
   */
  public static final class Dimens {
    public static final int alignment_marker_height = 2131165261;
    public static final int alignment_marker_thickness = 2131165262;
    public static final int transition_bottom_bar_height = 2131165408;
  }
}
