/*
 * Names the kinds of content an endpoint can lead to and converts between them and the upper-case
 * tokens found in JSON. getTypeContent maps a token to a constant and getString maps a constant
 * back, which lets EndpointAPI.parseFrom and toJson round-trip the type.
 */
package net.minebex.soccer.ui.helper;

public enum TypeContent {
    api_viva,
    list_menu,
    list_quiz,
    list_voting,
    list_question_quiz,
    list_question_voting,
    /**
     * question_quiz, question_voting, answer_quiz and answer_voting have no token in either
     * method, so getTypeContent never returns them; VotingDetailsObj assigns question_voting
     * directly.
     */
    question_quiz,
    question_voting,
    answer_quiz,
    answer_voting,
    text_display,
    upload_menu,
    content_mix,
    video_category,
    list_category_video,
    video_streaming,
    open_browser,
    deeplink,
    ad,
    ad_banner,
    ad_native_feed,
    cardview,
    multitab,
    tabmenu,
    list_video;

    /**
     * Matching ignores case, so "listvoting" and "LISTVOTING" both give list_voting. Any token not
     * listed returns null, and a null argument throws NullPointerException at the first
     * comparison.
     */
    public static TypeContent getTypeContent(String typeContent){
        TypeContent content = null;
        if(typeContent.equalsIgnoreCase("LISTQUESTIONQUIZ"))
            content = list_question_quiz;
        else if(typeContent.equalsIgnoreCase("LISTQUIZ"))
            content = list_quiz;
        else if(typeContent.equalsIgnoreCase("LISTVOTING"))
            content = list_voting;
        else if(typeContent.equalsIgnoreCase("LISTMENU"))
            content = list_menu;
        else if(typeContent.equalsIgnoreCase("TEXTDISPLAY"))
            content = text_display;
        else if(typeContent.equalsIgnoreCase("UPLOADMENU"))
            content = upload_menu;
        else if(typeContent.equalsIgnoreCase("LISTQUESTIONVOTING"))
            content = list_question_voting;
        else if(typeContent.equalsIgnoreCase("LISTQUESTIONQUIZ"))
            content = list_question_quiz;
        else if(typeContent.equalsIgnoreCase("CONTENTMIX"))
            content = content_mix;
        else if(typeContent.equalsIgnoreCase("APIVIVA"))
            content = api_viva;
        else if(typeContent.equalsIgnoreCase("LISTCATEGORYVIDEO"))
            content = list_category_video;
        else if(typeContent.equalsIgnoreCase("VIDEOCATEGORY"))
            content = video_category;
        else if(typeContent.equalsIgnoreCase("VIDEOSTREAMING"))
            content = video_streaming;
        else if(typeContent.equalsIgnoreCase("OPENBROWSER"))
            content = open_browser;
        else if(typeContent.equalsIgnoreCase("DEEPLINK"))
            content = deeplink;
        else if(typeContent.equalsIgnoreCase("ADS"))
            content = ad;
        else if(typeContent.equalsIgnoreCase("CARDVIEW"))
            content = cardview;
        else if(typeContent.equalsIgnoreCase("MULTITAB"))
            content = multitab;
        else if(typeContent.equalsIgnoreCase("TABMENU"))
            content = tabmenu;
        else if(typeContent.equalsIgnoreCase("LISTVIDEO"))
            content = list_video;
        else if(typeContent.equalsIgnoreCase("ADSBANNER"))
            content = ad_banner;
        else if(typeContent.equalsIgnoreCase("ADSNATIVEFEED"))
            content = ad_native_feed;
        // Callers get null for an unknown token; EndpointAPI.parseFrom stores that null as the
        // endpoint type.
        return content;
    }

    /**
     * Inverse of getTypeContent for the constants it lists. A constant without a branch here, such
     * as question_voting or answer_quiz, yields null, and so does a null argument.
     */
    public static String getString(TypeContent type){
        String typeStr = null;
        // Tokens are the constant names upper-cased with the underscores dropped, except ad,
        // ad_banner and ad_native_feed, whose tokens start with ADS.
        if(type == list_question_quiz)
            typeStr = "LISTQUESTIONQUIZ";
        else if(type == list_quiz)
            typeStr = "LISTQUIZ";
        else if(type == list_voting)
            typeStr = "LISTVOTING";
        else if(type == list_menu)
            typeStr = "LISTMENU";
        else if(type == text_display)
            typeStr = "TEXTDISPLAY";
        else if(type == upload_menu)
            typeStr = "UPLOADMENU";
        else if(type == list_question_voting)
            typeStr = "LISTQUESTIONVOTING";
        else if(type == list_question_quiz)
            typeStr = "LISTQUESTIONQUIZ";
        else if(type == content_mix)
            typeStr = "CONTENTMIX";
        else if(type == api_viva)
            typeStr = "APIVIVA";
        else if(type == list_category_video)
            typeStr = "LISTCATEGORYVIDEO";
        else if(type == video_category)
            typeStr = "VIDEOCATEGORY";
        else if(type == video_streaming)
            typeStr = "VIDEOSTREAMING";
        else if(type == open_browser)
            typeStr = "OPENBROWSER";
        else if(type == deeplink)
            typeStr = "DEEPLINK";
        else if(type == ad)
            typeStr = "ADS";
        else if(type == cardview)
            typeStr = "CARDVIEW";
        else if(type == multitab)
            typeStr = "MULTITAB";
        else if(type == tabmenu)
            typeStr = "TABMENU";
        else if(type == list_video)
            typeStr = "LISTVIDEO";
        else if(type == ad_banner)
            typeStr = "ADSBANNER";
        else if(type == ad_native_feed)
            typeStr = "ADSNATIVEFEED";
        return typeStr;
    }
}
