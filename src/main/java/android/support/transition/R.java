package android.support.transition;

public final class R {
  public static final class id {
    public static final int action_container = 2131361809;
    public static final int action_divider = 2131361812;
    public static final int action_image = 2131361814;
    public static final int action_text = 2131361824;
    public static final int actions = 2131361826;
    public static final int async = 2131361852;
    public static final int blocking = 2131361884;
    public static final int chronometer = 2131362030;
    public static final int forever = 2131362279;
    public static final int ghost_view = 2131362292;
    public static final int icon = 2131362338;
    public static final int icon_group = 2131362339;
    public static final int info = 2131362376;
    public static final int italic = 2131362388;
    public static final int line1 = 2131362490;
    public static final int line3 = 2131362491;
    public static final int normal = 2131362665;
    public static final int notification_background = 2131362674;
    public static final int notification_main_column = 2131362675;
    public static final int notification_main_column_container = 2131362676;
    public static final int parent_matrix = 2131362711;
    public static final int right_icon = 2131362779;
    public static final int right_side = 2131362780;
    public static final int save_image_matrix = 2131362812;
    public static final int save_non_transition_alpha = 2131362813;
    public static final int save_scale_type = 2131362815;
    public static final int tag_transition_group = 2131362977;
    public static final int text = 2131362983;
    public static final int text2 = 2131362984;
    public static final int time = 2131363001;
    public static final int title = 2131363004;
    public static final int transition_current_scene = 2131363038;
    public static final int transition_layout_save = 2131363039;
    public static final int transition_position = 2131363040;
    public static final int transition_scene_layoutid_cache = 2131363041;
    public static final int transition_transform = 2131363042;
  }
}
