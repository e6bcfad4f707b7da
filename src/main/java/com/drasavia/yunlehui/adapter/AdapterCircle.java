/*
 * Binds a list of circle topics to ListView rows, reusing each row's views through a Holder and
 * reusing the child views inside its image grid and comment list. getView fills a row, shows any
 * cached images at once and records under the row's position the image requests for that row;
 * loadImage later runs network loads for visible rows only and drops the entries of the rest. Each
 * row has a slide-out menu whose width is animated between zero and full; the adapter tracks one
 * expanded position and view, and a flag rejects new toggles while an animation runs. Data changes
 * go through the notifyDataSetChanged overloads, which then call the listener's onLoadImage.
 * setListView must be called before loadImage or a menu toggle, since both read mListView.
 */
package com.drasavia.yunlehui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.entity.ItemCircleTopicUrl;
import com.drasavia.yunlehui.entity.ItemListCircleTopic;
import com.drasavia.yunlehui.entity.ItemLoadImage;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over ItemListCircleTopic rows; item ids are simply their positions.
 */
public class AdapterCircle extends BaseAdapter
{
    public AdapterCircle(Context context, RequestQueue queue, ITopicListener onTopicItemMenuClickListener)
    {
        this(context, queue, onTopicItemMenuClickListener, false);
    }

    /**
     * isFromDiary decides whether each row shows the circle name as a location label. The click
     * listeners are created once here and shared by every row, which is why each one reads the row
     * position back from its view's tag.
     */
    public AdapterCircle(Context context, RequestQueue queue, ITopicListener onTopicItemMenuClickListener, boolean isFromDiary)
    {
        mContext = context;
        mQueue = queue;
        mIsFromDiary = isFromDiary;

        mTopicListener = onTopicItemMenuClickListener;
        mOnImageClick = new OnImageClickListener();
        mOnAvatarClick = new OnAvatarClickListener();
        mOnUrlClick = new OnUrlClickListener();
        mOnMenuClick = new OnMenuClickListener();
        mOnMenuLeftClick = new OnMenuLeftClickListener();
        mOnMenuRightClick = new OnMenuRightClickListener();

        mItems = new ArrayList<>();
        mLoadImages = new SparseArray<>();
    }

    /**
     * Attaches this adapter to the list and keeps the list for visible-range lookups in loadImage
     * and menu toggling.
     */
    public void setListView(ListView listView)
    {
        mListView = listView;
        mListView.setAdapter(this);
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public ItemListCircleTopic getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Recycled rows keep the image and comment child views of whatever topic they showed before,
     * so every branch below either resets or overwrites each part. Each bound row replaces the
     * image requests stored for its position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        if (convertView == null)
        {
            convertView = View.inflate(mContext, R.layout.item_circle_topic, null);
            holder = new Holder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_item_circle_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_circle_name);
            holder.ivCoach = (ImageView) convertView.findViewById(R.id.iv_item_circle_coach);
            holder.layTags = (FlowLayout) convertView.findViewById(R.id.lay_item_circle_tags);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_circle_time);
            holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_item_circle_location);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_item_circle_content);
            holder.layImageDivide = convertView.findViewById(R.id.lay_item_circle_image_divide);
            holder.layImages = (FlowLayout) convertView.findViewById(R.id.lay_item_circle_images);
            holder.layUrlDivide = convertView.findViewById(R.id.lay_item_circle_url_divide);
            holder.layUrl = convertView.findViewById(R.id.lay_item_circle_url);
            holder.ivUrl = (ImageView) convertView.findViewById(R.id.iv_item_circle_url);
            holder.tvUrl = (TextView) convertView.findViewById(R.id.tv_item_circle_url);
            holder.tvUpCount = (TextView) convertView.findViewById(R.id.tv_item_circle_up);
            holder.tvCommentCount = (TextView) convertView.findViewById(R.id.tv_item_circle_comment);
            holder.ivMenu = convertView.findViewById(R.id.iv_item_circle_menu);
            holder.layMenu = convertView.findViewById(R.id.lay_item_circle_menu);
            holder.layMenuLeft = convertView.findViewById(R.id.lay_item_circle_menu_left);
            holder.ivMenuLeft = (ImageView) convertView.findViewById(R.id.iv_item_circle_menu_left);
            holder.tvMenuLeft = (TextView) convertView.findViewById(R.id.tv_item_circle_menu_left);
            holder.layMenuRight = convertView.findViewById(R.id.lay_item_circle_menu_right);
            holder.layComment = convertView.findViewById(R.id.lay_item_circle_comments);
            holder.layCommentItems = (LinearLayout) convertView.findViewById(R.id.lay_item_circle_comments_items);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        // Every image shown in this row is listed here so loadImage can later fetch it from the
        // network; the avatar entry also carries its placeholder.
        ItemListCircleTopic item = getItem(position);

        List<ItemLoadImage> images = new ArrayList<>();
        VolleyUtils.loadImageFromCache(item.user.avatar, holder.ivAvatar, R.drawable.default_avatar);
        images.add(new ItemLoadImage(item.user.avatar, holder.ivAvatar, R.drawable.default_avatar));

        holder.ivAvatar.setTag(position);
        holder.ivAvatar.setOnClickListener(mOnAvatarClick);

        holder.tvName.setText(item.user.name);
        // publishTime is held in seconds; multiplying by 1000L converts to milliseconds in long
        // arithmetic, so large second counts don't overflow int.
        holder.tvTime.setText(TimeUtils.formatCircleTopicTime(item.publishTime * 1000L));

        String location = item.circleName;
        // INVISIBLE rather than GONE keeps the label's space in the layout when it isn't shown.
        if (mIsFromDiary)
        {
            holder.tvLocation.setVisibility(View.VISIBLE);
            holder.tvLocation.setText(String.format("在%s发布", location));
        }
        else
        {
            holder.tvLocation.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(item.content))
        {
            holder.tvContent.setVisibility(View.GONE);
        }
        else
        {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(item.content);
        }

        // Without images the text may run to 10 lines; with images it is cut to 3, and leftover
        // image views from a recycled row are removed.
        if (item.images.size() == 0)
        {
            holder.tvContent.setMaxLines(10);
            holder.layImages.removeAllViews();
            holder.layImages.setVisibility(View.GONE);
            holder.layImageDivide.setVisibility(View.GONE);
        }
        else
        {
            holder.tvContent.setMaxLines(3);
            // The divider between text and images only appears when there is text above the
            // images.
            if (TextUtils.isEmpty(item.content))
            {
                holder.layImageDivide.setVisibility(View.GONE);
            }
            else
            {
                holder.layImageDivide.setVisibility(View.VISIBLE);
            }
            holder.layImages.setVisibility(View.VISIBLE);

            int margin = ScreenUtils.dip2px(mContext, 5);
            // Existing child ImageViews are reused by index and new ones are added only when the
            // grid has too few.
            for (int i = 0; i < item.images.size(); i++)
            {
                // On the last pass, children beyond the image count are dropped. Example: a
                // recycled row holding 5 views bound to a 2-image topic removes 3 views starting
                // at index 2 when i is 1.
                if (i == item.images.size() - 1 && item.images.size() < holder.layImages.getChildCount())
                {
                    holder.layImages.removeViews(item.images.size(), holder.layImages.getChildCount() - item.images.size());
                }

                ImageView iv = null;
                if (i < holder.layImages.getChildCount())
                {
                    iv = (ImageView) holder.layImages.getChildAt(i);
                }
                else
                {
                    iv = new ImageView(mContext);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.layImages.addView(iv);
                }

                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv.getLayoutParams();
                int screenWidth = ScreenUtils.getScreenWidth(mContext);
                // A single image is sized to its own aspect ratio between screenWidth/5 and
                // screenWidth/2; several images each get a square of screenWidth/5.
                if (item.images.size() == 1)
                {
                    // A zero width or height would break the ratio math in resizeView, so a square
                    // of screenWidth/5 is written back into the item and used instead.
                    if (item.imageWidth * item.imageHeight == 0)
                    {
                        item.imageWidth = screenWidth / 5;
                        item.imageHeight = screenWidth / 5;
                    }
                    resizeView(iv, item.imageWidth, item.imageHeight, new int[] {screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});
                }
                else
                {
                    lp.height = screenWidth / 5;
                    lp.width = screenWidth / 5;
                }
                // The first three images get no top margin; every later one gets a top margin of
                // 5dp, and all get a right margin.
                if (i < 3)
                {
                    lp.setMargins(0, 0, margin, 0);
                }
                else
                {
                    lp.setMargins(0, margin, margin, 0);
                }
                // The single-image layout asks formatImageUrl for 210, the grid for 100; the same
                // URL is stored for the later network load so both calls target one image.
                if (item.images.size() == 1)
                {
                    VolleyUtils.loadImageFromCache(ImageUtils.formatImageUrl(item.images.get(i), 210), iv, R.drawable.default_pic);
                    images.add(new ItemLoadImage(ImageUtils.formatImageUrl(item.images.get(i), 210), iv));
                }
                else
                {
                    VolleyUtils.loadImageFromCache(ImageUtils.formatImageUrl(item.images.get(i), 100), iv, R.drawable.default_pic);
                    images.add(new ItemLoadImage(ImageUtils.formatImageUrl(item.images.get(i), 100), iv));
                }

                // Tag format is position, "split", index; for example "4split2" is parsed by
                // OnImageClickListener into topic 4, image 2.
                iv.setTag(position + "split" + i);
                iv.setOnClickListener(mOnImageClick);
            }
        }

        if (item.urlData == null)
        {
            holder.layUrl.setVisibility(View.GONE);
            holder.layUrlDivide.setVisibility(View.GONE);
        }
        else
        {
            // The link divider is hidden when neither text nor images come before the link.
            if (TextUtils.isEmpty(item.content) && item.images.size() == 0)
            {
                holder.layUrlDivide.setVisibility(View.GONE);
            }
            else
            {
                holder.layUrlDivide.setVisibility(View.VISIBLE);
            }

            holder.layUrl.setVisibility(View.VISIBLE);
            holder.tvUrl.setText(item.urlData.title);

            VolleyUtils.loadImageFromCache(item.urlData.cover, holder.ivUrl, R.drawable.default_pic);
            images.add(new ItemLoadImage(item.urlData.cover, holder.ivUrl));

            holder.layUrl.setTag(position);
            holder.layUrl.setOnClickListener(mOnUrlClick);
        }

        holder.tvCommentCount.setText(String.format("%d评论", item.commentCount));
        holder.tvUpCount.setText(String.format("%d赞", item.upCount));

        holder.ivMenu.setTag(position);
        holder.ivMenu.setOnClickListener(mOnMenuClick);

        // Width is set from the model's isExpanded flag so a recycled row shows the right menu
        // state; 180.5dp matches the full width used by the animation.
        LinearLayout.LayoutParams lpMenu = (LinearLayout.LayoutParams) holder.layMenu.getLayoutParams();
        if (item.isExpanded)
        {
            lpMenu.width = ScreenUtils.dip2px(mContext, 180.5F);
        }
        else
        {
            lpMenu.width = 0;
        }
        holder.layMenu.setLayoutParams(lpMenu);

        // hasUp equal to 1 shows the pressed like icon and label; any other value shows the plain
        // one.
        if (item.hasUp == 1)
        {
            holder.ivMenuLeft.setImageResource(R.drawable.button_like_press);
            holder.tvMenuLeft.setText("已赞");
        }
        else
        {
            holder.ivMenuLeft.setImageResource(R.drawable.button_like);
            holder.tvMenuLeft.setText("赞");
        }


        holder.layMenuLeft.setTag(position);
        holder.layMenuRight.setTag(position);

        holder.layMenuLeft.setOnClickListener(mOnMenuLeftClick);
        holder.layMenuRight.setOnClickListener(mOnMenuRightClick);

        // Comment rows follow the same reuse-and-trim pattern as the image grid: reuse child views
        // by index, inflate only when short, and remove extras on the last pass.
        if (item.comments.size() == 0)
        {
            holder.layComment.setVisibility(View.GONE);
            holder.layCommentItems.removeAllViews();
        }
        else
        {
            holder.layComment.setVisibility(View.VISIBLE);
            for (int i = 0; i < item.comments.size(); i ++)
            {
                if (i == item.comments.size() - 1 && item.comments.size() < holder.layCommentItems.getChildCount())
                {
                    holder.layCommentItems.removeViews(item.comments.size(), holder.layCommentItems.getChildCount() - item.comments.size());
                }

                View commentView = null;
                if (i < holder.layCommentItems.getChildCount())
                {
                    commentView = holder.layCommentItems.getChildAt(i);
                }
                else
                {
                    commentView = View.inflate(mContext, R.layout.view_circle_topic_item_comment, null);
                    holder.layCommentItems.addView(commentView);
                }

                ((TextView) commentView.findViewById(R.id.tv_item_circle_comment_name)).setText(String.format("%s: ", item.comments.get(i).userName));
                ((TextView) commentView.findViewById(R.id.tv_item_circle_comment_content)).setText(item.comments.get(i).content);
            }
        }

        // SparseArray.append falls back to put when the key isn't larger than every existing key,
        // so a rebind of the same position replaces its old entry.
        mLoadImages.append(position, images);
        return convertView;
    }

    // Loads the images of the visible rows and keeps only their entries for later.
    public void loadImage()
    {
        if (mLoadImages.size() > 0)
        {
            SparseArray<List<ItemLoadImage>> loadImages = new SparseArray<>();
            // ListView positions include header rows, so the header count is subtracted to turn
            // them into adapter positions.
            int gap = mListView.getHeaderViewsCount();
            for (int i = mListView.getFirstVisiblePosition() - gap; i <= mListView.getLastVisiblePosition() - gap; i ++)
            {
                if (mLoadImages.get(i) != null)
                {
                    loadImages.append(i, mLoadImages.get(i));
                    for (int j = 0; j < mLoadImages.get(i).size(); j ++)
                    {
                        ItemLoadImage item = mLoadImages.get(i).get(j);
                        VolleyUtils.loadImage(mQueue, item.url, item.iv, item.defaultRes, true, null);
                    }
                }
            }

            // After loading, the map is rebuilt from the visible entries only; rows scrolled away
            // must be bound again by getView before they appear here.
            mLoadImages.clear();
            for (int i = 0; i < loadImages.size(); i ++)
            {
                int key = loadImages.keyAt(i);
                List<ItemLoadImage> value = loadImages.get(key);

                mLoadImages.append(key, value);
            }
        }
    }

    // Sizes the view to the image's aspect ratio within {maxWidth, minWidth, maxHeight, minHeight}.
    public static void resizeView(View view, int width, int height, int[] size)
    {
        // Both paths start by comparing aspect ratios against the extreme box, then clamp
        // whichever side is out of range and scale the other side to keep the ratio. Square images
        // go through the landscape branch.
        int maxWidth = size[0];
        int minWidth = size[1];
        int maxHeight = size[2];
        int minHeight = size[3];

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (height > width)
        {
            // Cross-multiplying avoids division. With screen width 1000 the bounds are {500, 200,
            // 500, 200}: a 100x400 image gives 400*200=80000 > 100*500=50000, so it is narrower
            // than the narrowest allowed shape and becomes 200x500.
            if (height * minWidth > width * maxHeight)
            {
                lp.height = maxHeight;
                lp.width = minWidth;
            }
            else
            {
                // Example with the same bounds: 300x600 is capped to height 500 and width
                // 500*300/600=250; 150x300 is raised to width 200 and height 200*300/150=400,
                // which the ratio check above keeps within the height limit.
                if (height >= maxHeight)
                {
                    lp.height = maxHeight;
                    lp.width = maxHeight * width / height;
                }
                else if (width >= minWidth)
                {
                    lp.width = width;
                    lp.height = height;
                }
                else
                {
                    lp.width = minWidth;
                    lp.height = minWidth * height / width;
                }
            }
        }
        else
        {
            // Example with the same bounds: 800x100 gives 800*200=160000 > 100*500=50000, so it is
            // clamped to 500x200.
            if (width * minHeight > height * maxWidth)
            {
                lp.width = maxWidth;
                lp.height = minHeight;
            }
            else
            {
                // Example: 400x300 fits and keeps its size; 300x150 has height 150, not above 200,
                // so it becomes height 200 and width 200*300/150=400.
                if (width >= maxWidth)
                {
                    lp.width = maxWidth;
                    lp.height = maxWidth * height / width;
                }
                else if (height > minHeight)
                {
                    lp.width = width;
                    lp.height = height;
                }
                else
                {
                    lp.height = minHeight;
                    lp.width = minHeight * width / height;
                }
            }
        }
        view.setLayoutParams(lp);
    }

    class OnImageClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Splits the "position split index" tag set in getView and opens the image viewer on
            // that topic's image list at the tapped index.
            String info = (String) v.getTag();
            int position = Integer.parseInt(info.split("split")[0]);
            int index = Integer.parseInt(info.split("split")[1]);
            ActivityImageViewer.redirectToActivity(mContext, getItem(position).images, index);
        }
    }

    class OnAvatarClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
        }
    }

    class OnUrlClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the row position set in getView; rows without link data do nothing.
            int position = (Integer) v.getTag();
            ItemCircleTopicUrl item = getItem(position).urlData;
            if (item != null)
            {
                ActivityBrowser.redirectToActivityWithShareImage(mContext, item.url, item.title, item.cover);
            }
        }
    }

    class OnMenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tapped icon's parent is passed as the row view; changeItemMenuStatus searches it
            // for the menu layout by id.
            int position = (Integer) v.getTag();

            changeItemMenuStatus(mListView, (View) v.getParent(), position);
        }
    }

    class OnMenuLeftClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int position = (Integer) v.getTag();
            // The icon and label are flipped at once from the current hasUp value; the item's
            // hasUp is not changed here, and the listener is told of the tap and all menus are
            // closed.
            if (getItem(position).hasUp == 0)
            {
                ((ImageView) v.findViewById(R.id.iv_item_circle_menu_left)).setImageResource(R.drawable.button_like_press);
                ((TextView) v.findViewById(R.id.tv_item_circle_menu_left)).setText("已赞");
            }
            else
            {
                ((ImageView) v.findViewById(R.id.iv_item_circle_menu_left)).setImageResource(R.drawable.button_like);
                ((TextView) v.findViewById(R.id.tv_item_circle_menu_left)).setText("赞");
            }
            mTopicListener.onClickUp(position);
            shrinkAllMenu();
        }
    }

    class OnMenuRightClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int position = (Integer) v.getTag();
            mTopicListener.onClickComment(position);
            shrinkAllMenu();
        }
    }

    /**
     * Closes the open menu without checking the animation flag. The position is bounds-checked
     * because the list may have been replaced or shortened since the menu opened.
     */
    public void shrinkAllMenu()
    {
        if (mExpandedView != null)
        {
            changeItemMenuStatus(mExpandedView, false);

            mExpandedView = null;
            if (mExpandedPosition < getCount())
            {
                getItem(mExpandedPosition).isExpanded = false;
            }
            mExpandedPosition = -1;
        }
    }

    /**
     * Toggles the menu at position: tapping the open row closes it; tapping another row closes the
     * old one and opens the new one. Only one menu is open at a time.
     */
    public void changeItemMenuStatus(ListView parent, View view, int position)
    {
        if (position < getCount() && !mIsExpanding)
        {
            // The flag is set before any animation starts so a second tap in the same frame is
            // rejected; the animator's end callback clears it.
            mIsExpanding = true;
            if (position == mExpandedPosition)
            {
                changeItemMenuStatus(view, false);

                mExpandedView = null;
                getItem(position).isExpanded = false;
                mExpandedPosition = -1;
            }
            else
            {
                if (mExpandedPosition != -1)
                {
                    // The old row is only animated when it is still on screen; otherwise its
                    // stored view may have been recycled for another topic. Its model flag is
                    // cleared either way so getView draws it closed later.
                    if (parent.getFirstVisiblePosition() - parent.getHeaderViewsCount() <= mExpandedPosition
                            && mExpandedPosition <= parent.getLastVisiblePosition() - parent.getHeaderViewsCount())
                    {
                        changeItemMenuStatus(mExpandedView, false);
                    }
                    if (mExpandedPosition < getCount())
                    {
                        getItem(mExpandedPosition).isExpanded = false;
                    }
                }

                changeItemMenuStatus(view, true);

                mExpandedPosition = position;
                mExpandedView = view;
                getItem(position).isExpanded = true;
            }
        }
    }

    private void changeItemMenuStatus(View itemView, boolean isExpand)
    {
        // Animates the menu width from 0 to 180.5dp or back over 200 ms, scaling the full width by
        // the animated fraction each frame.
        final View layMenu = itemView.findViewById(R.id.lay_item_circle_menu);

        ValueAnimator va = new ValueAnimator();
        va.setDuration(200);
        if (isExpand)
        {
            va.setFloatValues(0, 1);
        }
        else
        {
            va.setFloatValues(1, 0);
        }

        va.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                mIsExpanding = true;
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mIsExpanding = false;
                super.onAnimationEnd(animation);
            }
        });
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (float) animation.getAnimatedValue();
                layMenu.getLayoutParams().width = (int) (ScreenUtils.dip2px(mContext, 180.5F) * value);
                layMenu.setLayoutParams(layMenu.getLayoutParams());
            }
        });
        va.start();
    }

    /**
     * Every data change, including the list-replacing and load-more overloads and remove, ends
     * here and asks the listener to load images.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        mTopicListener.onLoadImage();
    }

    /**
     * Clears and refills the adapter's own list from items, so later changes to the caller's list
     * don't reach the adapter.
     */
    public void notifyDataSetChanged(List<ItemListCircleTopic> items)
    {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Null or empty pages are ignored and trigger no refresh.
     */
    public void notifyDataSetChangedLoadMore(List<ItemListCircleTopic> items)
    {
        if (items != null && items.size() > 0)
        {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Positions at or past the end are ignored, but the list is still refreshed.
     */
    public void remove(int position)
    {
        if (position < getCount())
        {
            mItems.remove(position);
        }
        notifyDataSetChanged();
    }

    private Context mContext;

    private OnImageClickListener mOnImageClick;
    private OnAvatarClickListener mOnAvatarClick;
    private OnUrlClickListener mOnUrlClick;
    private OnMenuClickListener mOnMenuClick;
    private OnMenuLeftClickListener mOnMenuLeftClick;
    private OnMenuRightClickListener mOnMenuRightClick;

    private List<ItemListCircleTopic> mItems;
    /**
     * Image requests keyed by adapter position, written by getView and pruned to visible rows by
     * loadImage.
     */
    private SparseArray<List<ItemLoadImage>> mLoadImages;
    private RequestQueue mQueue;
    private boolean mIsFromDiary;

    private ITopicListener mTopicListener;

    /**
     * The open menu's row view and adapter position; -1 means no menu is open.
     */
    private View mExpandedView;
    private int mExpandedPosition = -1;
    /**
     * True while a menu animation is pending or running; blocks changeItemMenuStatus.
     */
    private boolean mIsExpanding;

    private ListView mListView;

    /**
     * View references for one row, found once at inflation and stored as the row's tag.
     */
    public static class Holder
    {
        public ImageView ivAvatar;
        public TextView tvName;
        public ImageView ivCoach;
        public FlowLayout layTags;
        public TextView tvTime;
        public TextView tvLocation;
        public TextView tvContent;
        public View layImageDivide;
        public FlowLayout layImages;
        public View layUrlDivide;
        public View layUrl;
        public ImageView ivUrl;
        public TextView tvUrl;
        public TextView tvUpCount;
        public TextView tvCommentCount;
        public View ivMenu;
        public View layMenu;
        public View layMenuLeft;
        public ImageView ivMenuLeft;
        public TextView tvMenuLeft;
        public View layMenuRight;
        public View layComment;
        public LinearLayout layCommentItems;
    }

    /**
     * onClickUp and onClickComment receive adapter positions; onLoadImage is called after every
     * data refresh.
     */
    public interface ITopicListener
    {
        public void onClickUp(int position);

        public void onClickComment(int position);

        public void onLoadImage();
    }
}
