/*
 * Lists the user's bookmarks with pull-to-refresh and load-more. A tapped item opens, or in edit
 * mode is unbookmarked after a confirm dialog. Edit mode is a flag switched by the menu item with
 * id 1 and by the search callbacks, which set it on open and clear it on cancel. The list,
 * adapter, page counter and fetch calls come from BaseBookmarkFragment; this class wires them to
 * the list view and resets page to 0 before a refresh. onResume works out the page from the rows
 * already held and fetches only when nothing is loaded.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.interfaces.SearchMenuListener;
import sg.peltetia.soshiok_android.model.MDelivery;
import sg.peltetia.soshiok_android.model.MNews;
import sg.peltetia.soshiok_android.model.MReadersChoice;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.model.MReservation;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.model.MReviewAndPhoto;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.DialogUtils;
import sg.peltetia.soshiok_android.utility.ToastUtility;

public class BookmarkFragment extends BaseBookmarkFragment implements AdapterView.OnItemClickListener, SearchMenuListener {

  public static final String TAG = "BookmarkFragment";

  private boolean editMode = false;
  
  /**
   * Sets the type and tracking page fields and clears paramsAT before the tag is sent. Because the
   * tag is sent from the constructor, each new instance sends it once.
   */
  public BookmarkFragment() {
    super();
    type = 0;
    levelAT = "3";
    pagePre =  "";
    pageAT = "Bookmarks";
    paramsAT.clear();
    ATTagging.sendTag(mContext);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    NetRating.trackingEvent("Enter Bookmark_View", mContext);
    // Inflating with a null parent means the root's layout_ attributes in bookmark_fragment are
    // not applied.
    View view = inflater.inflate(R.layout.bookmark_fragment, null);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayHomeAsUpEnabled(false);
    findViews(view);
    return view;

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Item id 1 is the edit toggle; its icon switches between the cancel and edit drawables to
    // show which mode is on.
    if(item.getItemId()==1){
      if(!editMode){
        editMode = true;
        item.setIcon(R.drawable.btn_cancel_bookmark);
        ToastUtility.showToastWithImage(mContext, -1, "Choose article to unbookmark",
            Toast.LENGTH_SHORT);
      }
      else{
        editMode = false;
        item.setIcon(R.drawable.btn_edit_bookmark);
      }
    }else if(item.getItemId()==android.R.id.home){
        // The true argument opens the sliding menu with animation.
        getSlidingMenu().showMenu(true);
    }
    return true;
  }

  private void findViews(View view) {
    listing = (PullToRefreshListView) view.findViewById(R.id.listBookmarks);
    adapter = new BookmarkAdapter(mContext, listBookmarks);
    listing.setAdapter(adapter);
    listing.setOnItemClickListener(this);
    listing.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting page to 0 is the only difference from the load-more path below, which fetches
        // from the current page.
        page = 0;
        getBookmarkData();
      }
    });
    listing.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

      @Override
      public void onLastItemVisible() {
        getBookmarkData();
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    showCustomActionBar(true, null, "Bookmarks", true, true, this, null);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Data is fetched only when the list is null or empty, so a filled list keeps its rows, and
    // page counts the pages of 10 already loaded.
    page = listBookmarks == null ? 0 : (listBookmarks.size() + 9) / 10;
    // For example, 25 rows give (25 + 9) / 10 = 3 and 20 rows give 2. An empty list gives 0 and
    // triggers the fetch.
    if (listBookmarks == null || listBookmarks.size() == 0) {
      getBookmarkData();
    }

  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
    if (!editMode) {
      // The pull-to-refresh list puts its header view at position 0, so row 0 of listBookmarks
      // arrives as pos 1.
      goToArticle(listBookmarks.get(pos - 1));
    } else {
      DialogUtils.showUnbookmarkDialog(getActivity(), new DialogUtils.DialogUtilInterface() {
        
        @Override
        public void onPositiveButtonClicked() {
          // The server request goes out first. Then the same index is removed from listBookmarks
          // and listBookmarksSimple so the two lists stay aligned, and only then is the adapter
          // told to redraw.
          unBookmark(listBookmarks.get(pos - 1));
          listBookmarks.remove(pos-1);
          listBookmarksSimple.remove(pos-1);
          adapter.notifyDataSetChanged();
        }
        
        @Override
        public void onNegativeButtonClicked() {
        }
        
        @Override
        public void onNatrualButtonClicked() {
        }
      });
    }

  }

  private void unBookmark(Object obj) {
    // Maps the object's class to the type string sent to unbookmarkArticle, and an object of any
    // other class sends nothing. MRecipe is keyed by getObjectId, every other type by getId.
    if (obj instanceof MRecipe) {
      unbookmarkArticle("recipe", ((MRecipe) obj).getObjectId());
    } else if (obj instanceof MReview) {
      unbookmarkArticle("review", ((MReview) obj).getId());
    } else if (obj instanceof MReservation) {
      unbookmarkArticle("reservation", ((MReservation) obj).getId());
    } else if (obj instanceof MDelivery) {
      unbookmarkArticle("delivery", ((MDelivery) obj).getId());
    } else if (obj instanceof MNews) {
      unbookmarkArticle("news", ((MNews) obj).getId());
    } else if (obj instanceof MRestaurant) {
      unbookmarkArticle("where_to_eat", ((MRestaurant) obj).getId());
    } else if (obj instanceof MReadersChoice) {
      unbookmarkArticle("readerschoice", ((MReadersChoice) obj).getId());
    } else if (obj instanceof MReviewAndPhoto) {
      unbookmarkArticle("review_and_photo", ((MReviewAndPhoto) obj).getId());
    }
  }

  @Override
  public boolean onQuerySubmit(String query) {
    // Returning false leaves the query unhandled, so submitting a search does nothing on this
    // screen.
    return false;
  }
  
  @Override
  public boolean onSearchCancel() {
    // The search close and open callbacks double as the edit-mode switch. They change only the
    // flag, not the menu item's icon.
    editMode = false;
    return true;
  }

  @Override
  public boolean onSearchOpen() {
    editMode = true;
    ToastUtility.showToastWithImage(mContext, -1, "Choose article to unbookmark",
        Toast.LENGTH_SHORT);
    return true;
  }

}
