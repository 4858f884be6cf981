/*
 * Holds the tab index and page transition constants, plus a static five-entry LRU cache of
 * fragments keyed by their position as a string. getView drops a cached fragment whose activity is
 * finishing before it does anything else.
 */
package com.example.pdfmaker.fragment;

import com.example.pdfmaker.common.LRUCache;

/**
 * 主界面各fragment管理
 */
public class FragmentManage {
	public static final int INDEX_PDF_LIST = 0;          //首页

	// 标记跳页方向，用作动画
	public static final int DERECTION_LEFT = 0;
	public static final int DERECTION_RIGHT = 1;
	public static final int FADE = 2;
	public static final int SCALE = 3;
	public static final int DERECTION_NO = 4;

	public final static int SWITCHINDEX_0 = 0;
	public final static int SWITCHINDEX_1 = 1;
	public final static int SWITCHINDEX_2 = 2;


	/**
	 * Static, so the cache lives as long as the process; clearViewMap empties it.
	 */
	public static LRUCache<String, BaseFragment> viewMap = new LRUCache<String, BaseFragment>(5);

	public static  void clearViewMap() {
		viewMap.clear();
	}

	public static void clearModelViewMap(){

	}

	public static BaseFragment getView(int position, boolean clear)
	{
		BaseFragment view = viewMap.get("" + position);
		// A fragment whose host activity is finishing is evicted so it is not reused.
		if (view != null && view.getActivity() != null && view.getActivity().isFinishing())
		{
			viewMap.remove("" + position);
			view = null;
		}

		int secondCode = position / 10;
		if (view == null && clear)
		{
			try
			{
				viewMap.put("" + position, view);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();

				viewMap.clear();
				System.gc();
			}
		}

		return null;
	}

}
