/*
 * onTouchEvent adds the finger's vertical travel, scaled down, into pulled. At the top it grows
 * the header to that height and switches its hint. When the finger lifts past the limit it sets
 * refreshing or loading and calls the listener. The owner ends a refresh or load with stopRefresh
 * or stopLoadMore, which clears the flag and resets the hint; until then another pull of that kind
 * is ignored.
 */
package talvabex.QNK.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dravovia.qnk.R;

/**
 * A ListView with a pull-to-refresh header row and a load-more footer row. Pulling down from the
 * top past the header's height calls onRefresh; pulling up at the end calls onLoadMore while load
 * is enabled. The footer is the list's last row.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * The pull needed, in scaled pixels, to trigger a refresh or a load.
	 */
	static final int PULL_DISTANCE = 60;
	/**
	 * Finger travel is divided by this. Example: a 126 px drag gives pulled 70, which is past 60,
	 * so the hint turns to ready.
	 */
	static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener listener;
	private final LinearLayout headerContent;
	private final TextView headerHint;
	private final TextView headerTime;
	private final View footerContent;
	private final TextView footerHint;
	private boolean pullRefresh = true;
	private boolean pullLoad = true;
	private boolean refreshing;
	private boolean loading;
	/**
	 * -1 marks no touch in progress, so a MOVE seen without a DOWN takes its own position as the
	 * start.
	 */
	private float lastY = -1;
	private float pulled;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = (LinearLayout) header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header);
		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(footer);
		setHeaderHeight(0);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefresh = enable;
		// INVISIBLE keeps the header's space, unlike the footer, which is set GONE.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
		headerHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		// The cast needs headerContent's parent in xlistview_header to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		params.height = height;
		headerContent.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulled = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			float delta = (ev.getRawY() - lastY) / OFFSET_RADIO;
			lastY = ev.getRawY();
			pulled += delta;
			// Only positive pulls at the first row resize the header; during a refresh it keeps
			// its height.
			if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				setHeaderHeight((int) pulled);
				headerHint.setText(pulled > PULL_DISTANCE ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
			} else if (pullLoad && !loading && getLastVisiblePosition() == getCount() - 1 && pulled < 0) {
				// getCount includes the header and footer rows, so this branch runs once the
				// footer is the last visible row. For a load only the hint changes; the footer is
				// not resized.
				footerHint.setText(-pulled > PULL_DISTANCE ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
			}
			break;
		// UP, CANCEL and any other action end the gesture here.
		default:
			lastY = -1;
			if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0 && pulled > PULL_DISTANCE) {
				refreshing = true;
				headerHint.setText(R.string.xlistview_header_hint_loading);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (pullLoad && !loading && getLastVisiblePosition() == getCount() - 1 && -pulled > PULL_DISTANCE) {
				loading = true;
				if (listener != null) {
					listener.onLoadMore();
				}
			} else if (!refreshing) {
				// During a refresh the header stays open until stopRefresh; otherwise it
				// collapses.
				setHeaderHeight(0);
			}
			pulled = 0;
			break;
		}
		// Always passes the event on, so normal scrolling carries on alongside the pull.
		return super.onTouchEvent(ev);
	}
}
