package com.jakewharton.hanselandgretel;

public final class R {
 public static final class attr {
  public static final int hagDividerVertical = 0x7f01001c;
  public static final int hagSelectableItemBackground = 0x7f01001d;
 }
 public static final class drawable {
  public static final int hag__background_dark = 0x7f020057;
  public static final int hag__background_light = 0x7f020058;
  public static final int hag__divider_dark = 0x7f020059;
  public static final int hag__divider_light = 0x7f02005a;
  public static final int hag__list_focused_holo = 0x7f02005b;
  public static final int hag__list_longpressed_holo = 0x7f02005c;
  public static final int hag__list_pressed_holo_dark = 0x7f02005d;
  public static final int hag__list_pressed_holo_light = 0x7f02005e;
  public static final int hag__list_selector_background_transition_holo_dark = 0x7f02005f;
  public static final int hag__list_selector_background_transition_holo_light = 0x7f020060;
  public static final int hag__list_selector_disabled_holo_dark = 0x7f020061;
  public static final int hag__list_selector_disabled_holo_light = 0x7f020062;
 }
 public static final class layout {
  public static final int hag__fragment_bread_crumb_item = 0x7f030024;
  public static final int hag__fragment_bread_crumbs = 0x7f030025;
 }
 public static final class style {
  public static final int Widget_HanselAndGretel_FragmentBreadCrumb = 0x7f0b000e;
 }
 public static final class styleable {
  public static final int[] FragmentBreadCrumb = { 0x7f01001c, 0x7f01001d };
  public static final int FragmentBreadCrumb_hagDividerVertical = 0;
  public static final int FragmentBreadCrumb_hagSelectableItemBackground = 1;
 }
}
