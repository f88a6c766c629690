package com.taltenix.Exir;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2131230804;
    public static int background = 2131230805;
    public static int btc_chart_preview = 2131230806;
    public static int button_background = 2131230815;
    public static int chart_background = 2131230816;
    public static int coin_card_background = 2131230817;
    public static int eth_chart_preview = 2131230837;
    public static int ic_arrow_down = 2131230864;
    public static int ic_arrow_down_red = 2131230866;
    public static int ic_arrow_up = 2131230867;
    public static int ic_arrow_up_green = 2131230868;
    public static int ic_search = 2131230875;
    public static int launch_background = 2131230876;
    public static int notification = 2131230877;
    public static int percentage_background = 2131230891;
    public static int percentage_background_green = 2131230892;
    public static int percentage_background_red = 2131230893;
    public static int search_background = 2131230895;
    public static int splash = 2131230900;
    public static int widget_background = 2131230904;
    public static int widget_background_large = 2131230905;
    public static int widget_gradient_background = 2131230906;
    public static int xht_chart_preview = 2131230907;
  }

  public static final class font {
    private font() {}

    public static int roboto = 2131296256;
    public static int roboto_bold = 2131296257;
    public static int roboto_medium = 2131296258;
    public static int roboto_regular = 2131296259;
    public static int roboto_semibold = 2131296260;
  }

  public static final class id {
    private id() {}

    public static int btc_label = 2131361877;
    public static int btc_price = 2131361878;
    public static int btc_price_change = 2131361879;
    public static int btc_price_change_container = 2131361880;
    public static int btc_price_change_slash = 2131361881;
    public static int btc_price_change_timeframe = 2131361882;
    public static int btc_price_change_value = 2131361883;
    public static int buy_sell_button = 2131361885;
    public static int change_arrow = 2131361888;
    public static int change_container = 2131361889;
    public static int chart_image = 2131361890;
    public static int coinList = 2131361988;
    public static int coinLogo = 2131361989;
    public static int coinName = 2131361990;
    public static int coin_change = 2131361991;
    public static int coin_checkbox = 2131361992;
    public static int coin_logo = 2131361993;
    public static int coin_name = 2131361994;
    public static int coin_price = 2131361995;
    public static int coin_symbol = 2131361996;
    public static int coins_container = 2131361997;
    public static int confirm_button = 2131361999;
    public static int header_price = 2131362032;
    public static int last_update = 2131362046;
    public static int loadingLayout = 2131362052;
    public static int loading_layout = 2131362053;
    public static int main_content = 2131362056;
    public static int marketCap = 2131362057;
    public static int market_cap = 2131362058;
    public static int price_change_arrow = 2131362078;
    public static int scroll_view = 2131362100;
    public static int search_bar = 2131362102;
    public static int search_edit_text = 2131362106;
    public static int widget_container = 2131362193;
    public static int widget_header = 2131362194;
    public static int widget_layout = 2131362195;
  }

  public static final class layout {
    private layout() {}

    public static int btc_price_widget = 2131558631;
    public static int btc_price_widget_preview = 2131558632;
    public static int chart_item = 2131558633;
    public static int coin_list_item = 2131558635;
    public static int coin_row = 2131558636;
    public static int coin_selector_item = 2131558637;
    public static int coin_widget_configure = 2131558638;
    public static int large_price_widget = 2131559039;
    public static int large_price_widget_preview = 2131559040;
    public static int large_widget_configure = 2131559041;
    public static int loading_list_item = 2131559042;
    public static int medium_price_widget = 2131559043;
    public static int medium_price_widget_preview = 2131559044;
    public static int medium_widget_configure = 2131559045;
    public static int search_bar = 2131559643;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int launcher_icon = 2131689473;
  }

  public static final class string {
    private string() {}

    public static int com_crashlytics_android_build_id = 2131820588;
    public static int default_notification_channel_id = 2131820612;
    public static int gcm_defaultSenderId = 2131820625;
    public static int google_api_key = 2131820631;
    public static int google_app_id = 2131820632;
    public static int google_crash_reporting_api_key = 2131820633;
    public static int google_storage_bucket = 2131820634;
    public static int project_id = 2131820641;
    public static int widget_notification_channel_description = 2131820649;
    public static int widget_notification_channel_name = 2131820650;
    public static int widget_notification_content = 2131820651;
    public static int widget_notification_title = 2131820652;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131886276;
    public static int NormalTheme = 2131886277;
  }

  public static final class xml {
    private xml() {}

    public static int btc_price_widget_info = 2132017152;
    public static int large_price_widget_info = 2132017154;
    public static int medium_price_widget_info = 2132017155;
  }
}
