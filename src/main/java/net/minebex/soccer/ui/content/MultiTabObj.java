/*
 * Builds a multi-tab screen model from JSON. MultiTabObj.parse checks that type_item is multitab,
 * then passes each list entry whose type_menu is TABMENU to TabObj.parse. TabObj.parse reads the
 * tab's own fields, its paging endpoints and its list of content items, picking a parser for each
 * item by its type_item. Both parsers catch their own exceptions and signal failure by returning
 * null, so callers must check the result. A thrown JSONException comes only from a null argument.
 */
package net.minebex.soccer.ui.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiTabObj extends BaseContent {
    private String title;
    /**
     * Read from default_tab_number and stored as given; it is not checked against the size of
     * listTab.
     */
    private int tabNumber;
    private List<TabObj> listTab;

    public MultiTabObj(String title, int tabNumber) {
        this.title = title;
        this.tabNumber = tabNumber;
        this.listTab = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public int getTabNumber() {
        return tabNumber;
    }

    public List<TabObj> getListTab() {
        return listTab;
    }

    public void addListTab(TabObj tabObj) {
        listTab.add(tabObj);
    }

    /**
     * Returns null when type_item is not multitab or cannot be read, or when title or
     * default_tab_number is missing. If the list array is missing, or a later read fails, the
     * exception is caught after the object exists. The result then keeps the tabs added so far,
     * possibly none.
     */
    public static MultiTabObj parse(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");

        MultiTabObj multiTabObj = null;

        try {
            TypeContent typeContent = TypeContent.getTypeContent(json.getString("type_item"));
            if (typeContent == TypeContent.multitab) {

                try {
                    multiTabObj = new MultiTabObj(json.getString("title"), json.getInt("default_tab_number"));
                    JSONArray listTabJson = json.getJSONArray("list");
                    if (listTabJson.length() != 0) {
                        for (int i = 0; i < listTabJson.length(); i++) {
                            JSONObject tabJson = listTabJson.getJSONObject(i);
                            // Only entries marked TABMENU, compared ignoring case, become tabs.
                            // Other entries are skipped without a message, and a tab whose parse
                            // returned null is left out.
                            if (tabJson.has("type_menu") && tabJson.getString("type_menu").equalsIgnoreCase("TABMENU")) {
                                TabObj tabObj = TabObj.parse(tabJson);
                                if (tabObj != null) {
                                    multiTabObj.addListTab(tabObj);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            multiTabObj = null;
        }
        return multiTabObj;
    }


    /**
     * One tab: its id, type, title and page number, an optional category, optional first-page and
     * next-page endpoints, and the content items shown in it, kept in JSON order.
     */
    public static class TabObj extends BaseContent {
        private int itemId;
        private TypeContent typeItem;
        private String title;
        private int page;
        private String categoryId;
        private EndpointAPI firstPage;
        private EndpointAPI nextPage;
        private List<BaseContent> listContent;

        public TabObj(int itemId, TypeContent typeItem, String title, int page) {
            this.itemId = itemId;
            this.typeItem = typeItem;
            this.title = title;
            this.page = page;
            this.listContent = new ArrayList<>();
        }

        public int getItemId() {
            return itemId;
        }

        public TypeContent getTypeItem() {
            return typeItem;
        }

        public String getTitle() {
            return title;
        }

        public int getPage() {
            return page;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public EndpointAPI getNextPage() {
            return nextPage;
        }

        public void setNextPage(EndpointAPI nextPage) {
            this.nextPage = nextPage;
        }

        public EndpointAPI getFirstPage() {
            return firstPage;
        }

        public void setFirstPage(EndpointAPI firstPage) {
            this.firstPage = firstPage;
        }

        public List<BaseContent> getListContent() {
            return listContent;
        }

        public void addListContent(BaseContent baseContent) {
            this.listContent.add(baseContent);
        }

        /**
         * Any exception after the null check is caught and turns the whole result into null. This
         * includes a JSONException thrown by one item's parser, so one bad item discards the tab,
         * not just that item.
         */
        public static TabObj parse(JSONObject json) throws JSONException {

            if (json == null)
                throw new JSONException("null object");

            TabObj tabObj = null;
            try {
                TypeContent typeContent = TypeContent.getTypeContent(json.getString("type_item"));
                tabObj = new TabObj(
                        json.getInt("item_id"), typeContent, json.getString("title"), json.getInt("page"));
                // category_id is optional; a key that is present but holds JSON null counts as
                // absent and leaves categoryId null.
                if (json.has("category_id") && !json.isNull("category_id")) {
                    String category = json.getString("category_id");
                    Log.d(TabObj.class.getSimpleName(), "category_id - " + category);
                    tabObj.setCategoryId(category);
                }

                JSONArray listContentJson = json.getJSONArray("list");
                if (listContentJson.length() != 0) {
                    for (int i = 0; i < listContentJson.length(); i++) {
                        JSONObject contentJson = listContentJson.getJSONObject(i);
                        // Picks a parser by the item's type_item; a type with no branch here
                        // leaves b null, and the item is dropped.
                        TypeContent tc = TypeContent.getTypeContent(contentJson.getString("type_item"));
                        BaseContent b = null;
                        if (tc == TypeContent.deeplink) {
                            b = DeeplinkObj.parse(contentJson);
                        } else if (tc == TypeContent.video_streaming) {
                            b = VideoObj.parse(contentJson);
                        } else if (tc == TypeContent.list_menu) {
                            b = MenuObj.parse(contentJson);
                        } else if (tc == TypeContent.list_question_voting) {
                            b = VotingObj.parse(contentJson);
                        } else if (tc == TypeContent.list_question_quiz) {
                            b = QuizObj.parse(contentJson);
                        } else if (tc == TypeContent.ad) {
                            b = AdObj.parse(contentJson);
                        } else if (tc == TypeContent.cardview) {
                            b = CardsObj.parse(contentJson);
                        }
                        if (b != null) {
                            tabObj.addListContent(b);
                        }
                    }
                }

                // Both paging endpoints are optional and are set only when the key holds a
                // non-null value; otherwise their getters return null.
                if (json.has("next_page") && !json.isNull("next_page")) {
                    EndpointAPI endpointAPI = EndpointAPI.parseFrom(json.getJSONObject("next_page"));
                    tabObj.setNextPage(endpointAPI);
                }

                if (json.has("first_page") && !json.isNull("first_page")) {
                    EndpointAPI firstEndpointAPI = EndpointAPI.parseFrom(json.getJSONObject("first_page"));
                    tabObj.setFirstPage(firstEndpointAPI);
                }

            } catch (Exception e) {
                e.printStackTrace();
                tabObj = null;
            }
            return tabObj;
        }
    }
}
