/*
 * Holds one menu entry read from JSON: an id, type labels, title, description, three image sizes,
 * a template mode and the endpoint of the next menu. The static parse method builds it from a JSON
 * object. The constructor only stores its arguments, the getters return them unchanged, and there
 * are no setters, so a parsed entry does not change afterwards.
 */
package net.minebex.soccer.ui.content;

import net.minebex.soccer.ui.helper.DataType;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuObj extends BaseContent {
    private int id;
    private String typeMenu;
    private TypeContent typeItem;
    private String title;
    private String desc;
    private String imageSmall;
    private String imageMedium;
    private String imageLarge;
    private String templateMode;
    /**
     * Endpoint to open when this entry is chosen, built from the required next_menu object.
     */
    private EndpointAPI nextMenu;

    public MenuObj(int id, String typeMenu, TypeContent typeItem, String title, String desc, String imageSmall,
                   String imageMedium, String imageLarge, String templateMode, EndpointAPI nextMenu) {
        this.id = id;
        this.typeMenu = typeMenu;
        this.typeItem = typeItem;
        this.title = title;
        this.desc = desc;
        this.imageSmall = imageSmall;
        this.imageMedium = imageMedium;
        this.imageLarge = imageLarge;
        this.templateMode = templateMode;
        this.nextMenu = nextMenu;
    }

    public int getId() {
        return id;
    }

    public String getTypeMenu() {
        return typeMenu;
    }

    public TypeContent getTypeItem() {
        return typeItem;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public EndpointAPI getNextMenu() {
        return nextMenu;
    }

    public String getTemplateMode() {
        return templateMode;
    }

    /**
     * Every key except template_mode is required. A missing or mistyped key makes the org.json
     * getter throw JSONException, and parse does not catch it. A caller such as TabObj.parse
     * therefore sees the whole call fail.
     */
    public static MenuObj parse(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("null object");

        JSONObject nextMenuObj = json.getJSONObject("next_menu");
        EndpointAPI nextMenu = EndpointAPI.parseFrom(nextMenuObj);
        // Falls back to the shared default template when template_mode is absent; a key that is
        // present is read as a string.
        String templateMode = DataType.DEFAULT_TEMPLATE;
        if (json.has("template_mode")) {
            templateMode = json.getString("template_mode");
        }
        // Maps JSON keys to fields: item_id becomes the id, description becomes desc, and
        // type_item is turned into a TypeContent value before it is stored.
        return new MenuObj(
                json.getInt("item_id"), json.getString("type_menu"),
                TypeContent.getTypeContent(json.getString("type_item")),
                json.getString("title"), json.getString("description"), json.getString("image_small"),
                json.getString("image_medium"), json.getString("image_large"), templateMode, nextMenu
        );
    }

}
