/*
 * Builds a menu item and its direct children from JSON. parse first reads the optional next_menu
 * endpoint and the list_submenu array, then turns each array element into a child item with its
 * own next_menu, and finally reads the parent's required keys. Only one level of nesting is read:
 * a child's own list_submenu is ignored, so children never carry submenus. Unlike the other
 * content types, it does not extend BaseContent.
 */
package net.minebex.soccer.ui.content;

import java.util.ArrayList;
import java.util.List;

import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMenuContent {
    private int id;
    private TypeContent typeItem;
    private String typeMenu;
    private String title, desc, icon;
    private EndpointAPI nextMenu;
    /**
     * Null unless parse found at least one child that parsed successfully; an empty or absent
     * list_submenu never produces an empty list.
     */
    private List<DynamicMenuContent> listSubMenu;

    public DynamicMenuContent(int id, TypeContent typeItem, String typeMenu,
            String title, String desc, String icon, EndpointAPI nextMenu) {
        this.id = id;
        this.typeItem = typeItem;
        this.typeMenu = typeMenu;
        this.title = title;
        this.desc = desc;
        this.icon = icon;
        this.nextMenu = nextMenu;
    }

    public int getId() {
        return id;
    }

    public TypeContent getTypeItem() {
        return typeItem;
    }

    public String getTypeMenu() {
        return typeMenu;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public EndpointAPI getNextMenu() {
        return nextMenu;
    }

    public List<DynamicMenuContent> getListSubMenu() {
        return listSubMenu;
    }

    public void setListSubMenu(List<DynamicMenuContent> listSubMenu) {
        this.listSubMenu = listSubMenu;
    }

    public static DynamicMenuContent parse(JSONObject object) throws JSONException {
        if (object==null)
            throw new JSONException("null object");
        JSONObject nextObj = null;
        JSONArray array = null;

        // isNull is true for a missing key as well as for JSON null, so both cases leave nextObj
        // and array null without throwing.
        if (!object.isNull("next_menu")){
            nextObj = object.getJSONObject("next_menu");
        }
        if (!object.isNull("list_submenu")){
            array = object.getJSONArray("list_submenu");
        }
        EndpointAPI nextMenu = null;
        if (nextObj!=null){
            nextMenu = EndpointAPI.parseFrom(nextObj);
        }
        List<DynamicMenuContent> listsSub = new ArrayList<>();
        if (array!=null){
            for (int i = 0; i < array.length(); i++) {
                // Each child is parsed in its own try block, so a child missing a required key is
                // logged and skipped. For example, an array of three where the second item lacks
                // title produces a list of two.
                try {
                    JSONObject obj = array.getJSONObject(i);
                    JSONObject nextSubmenuObj=null;
                    if (!obj.isNull("next_menu")){
                        nextSubmenuObj = obj.getJSONObject("next_menu");
                    }
                    EndpointAPI apiSubMenu = null;
                    if (nextSubmenuObj!=null){
                        apiSubMenu = EndpointAPI.parseFrom(nextSubmenuObj);
                    }
                    DynamicMenuContent mc = new DynamicMenuContent(obj.getInt("item_id"),
                            TypeContent.getTypeContent(obj.getString("type_item")),
                            obj.getString("type_menu"),
                            obj.getString("title"),
                            obj.getString("description"),
                            obj.getString("image_icon"),
                            apiSubMenu);
                    listsSub.add(mc);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // The parent's required keys are read after the children, so a parent missing item_id or
        // title still throws JSONException even when every child parsed.
        DynamicMenuContent dynamicMenuContent = new DynamicMenuContent(object.getInt("item_id"),
                TypeContent.getTypeContent(object.getString("type_item")),
                object.getString("type_menu"),
                object.getString("title"),
                object.getString("description"),
                object.getString("image_icon"),
                nextMenu
        );
        if (listsSub.size()!=0){
            dynamicMenuContent.setListSubMenu(listsSub);
        }

        return dynamicMenuContent;
    }


}
