/*
 * Shows one page of a picture book: either a page image loaded from a URL or a fixed back-cover
 * image. The two factories pack the page data (as a JSON string) and the orientation into the
 * arguments Bundle. onCreate reads these back into fields, and onCreateView then builds the view
 * from those fields, so onCreate must run first.
 */
package com.alvevel.reading.product.ui.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.data.PictureBookPage;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookPageFragment extends Fragment {
    private PictureBookPage pageData;
    private boolean isLastPage;
    private ImageView pageImage;
    private Book.Orientation orientation;

    /**
     * The page goes into the Bundle as a JSON string and is parsed again in onCreate. Any field
     * that toJson leaves out is lost on that round trip.
     */
    public static PictureBookPageFragment newPage(PictureBookPage pageData,
                                                  Book.Orientation orientation) {
        PictureBookPageFragment fragment = new PictureBookPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("page", pageData.toJson().toString());
        bundle.putInt("pageOrientation", orientation.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the back-cover page. No page data is stored, so pageData stays null after onCreate
     * and only the isLastPage flag picks this branch.
     */
    public static PictureBookPageFragment newLastPage(Book.Orientation orientation) {
        PictureBookPageFragment fragment = new PictureBookPageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLastPage", true);
        bundle.putInt("pageOrientation", orientation.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutResources.fragment_read_picturebook_page,
                container, false);
        pageImage = view.findViewById(AppResources.IdResources.imvPage);
        // Vertical books and the back cover get a white background, while horizontal content pages
        // keep the layout's own background.
        if(orientation == Book.Orientation.Vertical || isLastPage) {
            view.setBackgroundColor(Color.WHITE);
        }

        if(!isLastPage) {
            //设置绘本图片
            ServiceLocator.getPushService().display(pageData.getPictureUrl(), pageImage);
        } else {
            // This branch takes the context from the @Nullable container, so the back cover needs
            // a parent view to inflate into.
            Context context = container.getContext();
            Drawable endingPage;

            //设置封底
            if(orientation == Book.Orientation.Horizontal) {
                // Only Horizontal takes the landscape cover; any other orientation value falls
                // through to the vertical image.
                endingPage = DrawableUtils.getDrawable(context, AppResources.DrawableResources.img_read_page_end_h);
            } else {
                endingPage = DrawableUtils.getDrawable(context, AppResources.DrawableResources.img_read_page_end_v);
            }
            pageImage.setImageDrawable(endingPage);
            // CENTER shows the cover at its own size in the middle of the view, with no scaling.
            pageImage.setScaleType(ImageView.ScaleType.CENTER);
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Defaults to false, so bundles from newPage, which never set this key, are read as
        // content pages.
        isLastPage = arguments.getBoolean("isLastPage", false);
        // Both factories always put this key, so the getInt default of 0 is never used for their
        // fragments.
        orientation = Book.Orientation.fromValue(arguments.getInt("pageOrientation"));
        if(!isLastPage) {
            String page = arguments.getString("page");
            pageData = new PictureBookPage();
            try {
                pageData.parseJson(new JSONObject(page));
            } catch (JSONException e) {
                // Bad JSON ends with an unchecked exception rather than an empty page.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
