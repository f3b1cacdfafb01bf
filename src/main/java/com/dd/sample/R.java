package com.dd.sample;

public final class R {

    public static final class array {
        public static final int sample_list = 2131427328;
    }

    public static final class attr {
        public static final int pb_colorComplete = 2130771990;
        public static final int pb_colorError = 2130771991;
        public static final int pb_colorNormal = 2130771993;
        public static final int pb_colorPressed = 2130771992;
        public static final int pb_colorProgress = 2130771989;
        public static final int pb_cornerRadius = 2130771994;
        public static final int pb_textComplete = 2130771987;
        public static final int pb_textError = 2130771988;
        public static final int pb_textProgress = 2130771986;
    }

    public static final class color {
        public static final int blue_normal = 2131296258;
        public static final int blue_pressed = 2131296257;
        public static final int green_complete = 2131296259;
        public static final int holo_blue_bright = 2131296262;
        public static final int holo_green_light = 2131296263;
        public static final int holo_orange_light = 2131296264;
        public static final int holo_red_light = 2131296265;
        public static final int purple_progress = 2131296260;
        public static final int red_error = 2131296261;
    }

    public static final class dimen {
        public static final int corner_radius = 2131034118;
        public static final int layer_padding = 2131034119;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837681;
        public static final int rect_complete = 2130837763;
        public static final int rect_error = 2130837764;
        public static final int rect_normal = 2130837765;
        public static final int rect_pressed = 2130837766;
        public static final int rect_progress = 2130837767;
    }

    public static final class id {
        public static final int btnAction = 2131099694;
        public static final int btnGenerate = 2131099696;
        public static final int btnProgressComplete = 2131099700;
        public static final int btnProgressError = 2131099697;
        public static final int btnProgressLoading = 2131099699;
        public static final int btnProgressNormal = 2131099698;
        public static final int btnSend = 2131099690;
        public static final int btnSignIn = 2131099693;
        public static final int btnSubmit = 2131099695;
        public static final int btnUpload = 2131099701;
        public static final int editEmail = 2131099691;
        public static final int editMessage = 2131099689;
        public static final int editPassword = 2131099692;
    }

    public static final class layout {
        public static final int ac_message = 2130903040;
        public static final int ac_sign_in = 2130903041;
        public static final int ac_states = 2130903042;
        public static final int ac_upload = 2130903043;
    }

    public static final class string {
        public static final int Beautiful_Picture = 2131165241;
        public static final int Done = 2131165239;
        public static final int Loading = 2131165236;
        public static final int Loading_Complete = 2131165243;
        public static final int Question = 2131165237;
        public static final int Send = 2131165238;
        public static final int Sign_in = 2131165234;
        public static final int Success = 2131165235;
        public static final int Upload = 2131165240;
        public static final int Uploading = 2131165242;
        public static final int action_settings = 2131165196;
        public static final int app_name = 2131165185;
        public static final int define_processbutton = 2131165186;
        public static final int dummy_email = 2131165232;
        public static final int dummy_password = 2131165233;
        public static final int library_processbutton_author = 2131165187;
        public static final int library_processbutton_authorWebsite = 2131165188;
        public static final int library_processbutton_isOpenSource = 2131165194;
        public static final int library_processbutton_libraryDescription = 2131165190;
        public static final int library_processbutton_libraryName = 2131165189;
        public static final int library_processbutton_libraryVersion = 2131165191;
        public static final int library_processbutton_libraryWebsite = 2131165192;
        public static final int library_processbutton_licenseId = 2131165193;
        public static final int library_processbutton_repositoryLink = 2131165195;
    }

    public static final class styleable {
        public static final int FlatButton_pb_colorNormal = 1;
        public static final int FlatButton_pb_colorPressed = 0;
        public static final int FlatButton_pb_cornerRadius = 2;
        public static final int ProcessButton_pb_colorComplete = 4;
        public static final int ProcessButton_pb_colorError = 5;
        public static final int ProcessButton_pb_colorProgress = 3;
        public static final int ProcessButton_pb_textComplete = 1;
        public static final int ProcessButton_pb_textError = 2;
        public static final int ProcessButton_pb_textProgress = 0;
        public static final int[] FlatButton = {2130771992, 2130771993, 2130771994};
        public static final int[] ProcessButton = {2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991};
    }
}
