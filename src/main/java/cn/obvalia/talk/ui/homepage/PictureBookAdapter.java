/*
 * Turns a PictureBookExplainList into grid cells showing each product's book cover, title and lock
 * icon. Each cell looks up the product's Book in the list and reads its lock status there. A click
 * opens the book's pages when it is unlocked, or shows PictureBookUnlockAlert otherwise. A
 * successful unlock writes the new status back to the list and redraws the grid.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.utils.EventReporter;

import com.alvevel.reading.book.model.Book;
import com.alvevel.reading.product.data.PictureBookExplainList;
import com.alvevel.reading.product.data.PictureBookProduct;
import com.alvevel.reading.product.ui.pages.PictureBookPagesActivity;

/**
 * 绘本
 */
public class PictureBookAdapter extends BaseListAdapter<PictureBookProduct> {

	/**
	 * Holds a cell's subviews and is stored in the view's tag, so recycled cells skip
	 * findViewById.
	 */
	private static class ViewHolder {
		ImageView coverImage;
		ImageView signLockIcon;
		ImageView shareLockIcon;
		TextView nameText;
		View coverLayout;
	}

	/**
	 * The data source must be a PictureBookExplainList, since getItemView casts it to one.
	 */
	public PictureBookAdapter(Context context, DataSource<? extends PictureBookProduct> dataSource){
		super(context, dataSource);

	}

	@Override
	protected View getItemView(int position, View view, final ViewGroup viewGroup) {
		ViewHolder holder;
		if (null == view) {
			view = LayoutInflater.from(context).inflate(R.layout.view_item_explain_product,
					viewGroup,
					false);
			holder = new ViewHolder();
			holder.coverLayout = view.findViewById(R.id.vgCover);
			holder.coverImage = view.findViewById(R.id.ivCover);
			holder.signLockIcon = view.findViewById(R.id.ivSignLock);
			holder.shareLockIcon = view.findViewById(R.id.ivShareLock);
			holder.nameText = view.findViewById(R.id.tvName);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final PictureBookProduct product = (PictureBookProduct) getItem(position);
		// Assumes the list holds a Book for each product's book id, since its fields are read
		// directly below.
		final Book book = ((PictureBookExplainList) dataSource).getBook(product.getBookId());
		final PictureBookExplainList explainList = (PictureBookExplainList) dataSource;

		// Three square covers share the screen minus 60dp, and each title is capped at the same
		// width. On a 1080 px screen with 1dp = 3 px, each cover is (1080 − 180) / 3 = 300 px.
		int width = (DisplayUtils.getScreenWidth(context) -
				DisplayUtils.dpToPx(60, context)) / 3;

		holder.coverLayout.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		holder.nameText.setMaxWidth(width);

		ServiceLocator.getPushService().displayRounded(book.getCoverUrl(), holder.coverImage,
				DisplayUtils.dpToPx(5, viewGroup.getContext()));
		holder.nameText.setText(book.getTitle());
		// Both icons are reset first because a recycled cell keeps the previous book's icons. Then
		// a sign-in lock shows one icon, a share lock shows the other, and any other status shows
		// none.
		holder.signLockIcon.setVisibility(View.GONE);
		holder.shareLockIcon.setVisibility(View.GONE);
		if (explainList.getLockStatus(book.getBookId())
				== PictureBookExplainList.LockType.signInLock.getValue()) {
			holder.signLockIcon.setVisibility(View.VISIBLE);
		} else if (explainList.getLockStatus(book.getBookId())
				== PictureBookExplainList.LockType.shareLock.getValue()) {
			holder.shareLockIcon.setVisibility(View.VISIBLE);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventReporter.reportEvent(context, "Home_Kid_Page", "讲解版绘本点击");
				// The lock status is read at click time, so a status changed after binding is
				// still honoured.
				if (explainList.getLockStatus(book.getBookId())
						== PictureBookExplainList.LockType.unlock.getValue()) {
					PictureBookPagesActivity.openProduct(viewGroup.getContext(), product.getProductId(), book.getOrientation(), 2);
				} else {
					PictureBookUnlockAlert.show((Activity) context, book,
							product, explainList.getLockStatus(book.getBookId()),
							new PictureBookUnlockAlert.UnlockListener() {
								@Override
								public void onUnlocked() {
									// Records the unlock in the list and redraws, so this cell
									// loses its lock icon and later clicks open the book directly.
									explainList.setLockStatus(book.getBookId(),
											PictureBookExplainList.LockType.unlock.getValue());
									notifyDataSetChanged();
								}
							});
				}
			}
		});

		return view;
	}
}
