/*
 * Tests the store's goods browsing screens against stubbed goods lists: a category screen with
 * sale and price sorting, a tabbed list per sub category, a paged list with sub categories as
 * tags, search, and the collection list. Each screen is entered through its own redirect method
 * and then opened. Checks cover both what the screen shows and the fields of the latest request to
 * a path. Answers are replaced between steps with further answer calls, so a later request gets a
 * different page. Categories are parsed from JSON through ItemCategory rather than fetched.
 */
package com.drasavia.yunlehui.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallCategory;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsCollection;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsList;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsListNew;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsSearch;
import com.drasavia.yunlehui.mall.entity.ItemCategory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubs.server.AppServer;

public class MallBrowseTest extends AppTest {

    /**
     * count goods with consecutive ids starting at from, each named 商品 plus its id and priced at
     * its id. For example, goods(21, 3) gives ids 21, 22 and 23, and no comma precedes the first
     * element.
     */
    private static String goods(int from, int count) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            list.append(i == from ? "" : ",").append("{\"goodsId\":").append(i).append(",\"name\":\"商品").append(i)
                    .append("\",\"price\":").append(i).append(",\"image\":\"\",\"adWord\":\"\"}");
        }
        return "{\"cn\":0,\"message\":\"成功\",\"data\":{\"list\":[" + list + "]}}";
    }

    /**
     * One category, id 3, with sub categories 31 and 32 and the given style.
     */
    private static ItemCategory category(int style) throws Exception {
        return ItemCategory.parserCategoryData(new JSONObject("{\"category\":[{\"id\":3,\"name\":\"时令水果\",\"style\":" + style
                + ",\"image\":\"\",\"child\":[{\"id\":31,\"name\":\"苹果\",\"pid\":3},{\"id\":32,\"name\":\"香蕉\",\"pid\":3}]}]}"), 7).get(0);
    }

    private Map<String, String> lastRequest(String path) {
        // Fields of the most recent request to the path; this throws if none has been made.
        List<AppServer.Request> requests = server.requests(path);
        return requests.get(requests.size() - 1).fields;
    }

    @Test
    public void browseCategoriesListsSearchAndCollection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server.answer("/app/shop/category/getGoodsList", goods(1, 2));

        // a store category: best sellers first, then by price, up then down
        ActivityMallCategory.redirectToActivity(app, "时令水果", 7, 3);
        Activity category = MallScreens.open(ActivityMallCategory.class);
        waitFor(() -> MallScreens.shows(category, "商品2"));
        Map<String, String> first = lastRequest("/app/shop/category/getGoodsList");
        assertEquals("3", first.get("categoryId"));
        // The first load sorts by sales. Each price click sends a new request without sortSale,
        // with sortPrice 1 and then 2, and awaiting the request count makes the check read the new
        // request.
        assertEquals("1", first.get("sortSale"));
        category.findViewById(R.id.ly_goods_list_sort_by_price).performClick();
        waitFor(() -> server.requests("/app/shop/category/getGoodsList").size() == 2);
        assertEquals("1", lastRequest("/app/shop/category/getGoodsList").get("sortPrice"));
        assertNull(lastRequest("/app/shop/category/getGoodsList").get("sortSale"));
        category.findViewById(R.id.ly_goods_list_sort_by_price).performClick();
        waitFor(() -> server.requests("/app/shop/category/getGoodsList").size() == 3);
        assertEquals("2", lastRequest("/app/shop/category/getGoodsList").get("sortPrice"));

        // a category of style 0: one tab per sub category, opened at the chosen one
        ActivityMallGoodsList.redirectToActivity(app, category(0), 1);
        Activity tabs = MallScreens.open(ActivityMallGoodsList.class);
        waitFor(() -> MallScreens.shows(tabs, "香蕉") && MallScreens.shows(tabs, "商品1"));
        waitFor(() -> server.requests("/app/shop/category/getGoodsList").stream()
                .anyMatch(r -> "32".equals(r.fields.get("categoryId"))));

        // a category of another style: the sub categories as tags, pages of 20
        server.answer("/app/shop/category/getGoodsList", goods(1, 20));
        ActivityMallGoodsListNew.redirectToActivity(app, category(1), 0);
        Activity paged = MallScreens.open(ActivityMallGoodsListNew.class);
        RecyclerView list = paged.findViewById(R.id.rv_goods_list);
        waitFor(() -> list.getAdapter().getItemCount() > 20);
        // At start index 0, the first request uses the first sub category, 31.
        assertEquals("31", lastRequest("/app/shop/category/getGoodsList").get("categoryId"));
        server.answer("/app/shop/category/getGoodsList", goods(21, 3));
        list.scrollToPosition(19);
        waitFor(() -> "20".equals(lastRequest("/app/shop/category/getGoodsList").get("start")));
        waitFor(() -> list.getAdapter().getItemCount() >= 23);
        // a goods opens its detail
        list.scrollToPosition(0);
        // Row 0 is goods 1, whose id 1 is expected in the detail intent.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ly_goods_list_item).performClick();
        assertEquals(1, MallScreens.nextIntent(ActivityMallGoodsDetail.class).getIntExtra("intent_goods_id", 0));

        // search in the store
        server.answer("/app/shop/search", goods(7, 1));
        ActivityMallGoodsSearch.redirectToActivity(app, 7);
        Activity search = MallScreens.open(ActivityMallGoodsSearch.class);
        ((EditText) search.findViewById(R.id.et_goods_search)).setText("苹果");
        // Typing the keyword alone triggers the search, with no submit click.
        waitFor(() -> MallScreens.shows(search, "商品7"));
        assertEquals("苹果", lastRequest("/app/shop/search").get("keyword"));

        // the goods the user collected, without sorting
        server.answer("/app/shop/favorite/getFavoriteGoodsList", goods(9, 1));
        ActivityMallGoodsCollection.redirectToActivity(app);
        Activity collection = MallScreens.open(ActivityMallGoodsCollection.class);
        waitFor(() -> MallScreens.shows(collection, "商品9"));
        // The collection screen hides the sort bar.
        assertFalse(collection.findViewById(R.id.ly_goods_list_sort).isShown());
    }

    @Test
    public void aCategoryWithoutSubCategoriesListsItsOwnGoods() throws Exception {
        server.answer("/app/shop/category/getGoodsList", goods(1, 2));
        ItemCategory plain = ItemCategory.parserCategoryData(new JSONObject(
                "{\"category\":[{\"id\":4,\"name\":\"粮油\",\"style\":1,\"image\":\"\",\"child\":[]}]}"), 7).get(0);
        ActivityMallGoodsListNew.redirectToActivity(RuntimeEnvironment.getApplication(), plain, 0);
        Activity paged = MallScreens.open(ActivityMallGoodsListNew.class);
        waitFor(() -> MallScreens.shows(paged, "商品2"));
        // With an empty child list, the paged screen requests the category's own id, 4.
        assertEquals("4", lastRequest("/app/shop/category/getGoodsList").get("categoryId"));
    }
}
