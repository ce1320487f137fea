/*
 * An ItemTouchHelper callback that turns drag gestures into three calls on a contract. Each time a
 * dragged row passes another, onRowMoved gets the two positions. When a drag starts, onRowSelected
 * gets the holder, and when the row is released, onRowClear gets it. The select and release calls
 * reach the contract only for AllSymbolsAdapter holders, so other holder types are moved but never
 * get them.
 */
package tr.com.jalratro.coinpush.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import tr.com.jalratro.coinpush.adapters.AllSymbolsAdapter;

/**
 * Long-press drag to reorder the rows of AllSymbolsAdapter, up and down only, no swipe. The
 * adapter moves its data and tells HomeFragment; this class only forwards the touch events.
 */
public class RecyclerRowMoveCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move, select and release event; it is given once by the constructor and never
     * replaced.
     */
    private final RecyclerViewRowTouchHelperContract touchHelperContract;

    public RecyclerRowMoveCallback(RecyclerViewRowTouchHelperContract touchHelperContract) {
        this.touchHelperContract = touchHelperContract;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Vertical drag only; the 0 passed as swipe flags allows no swipe direction, in line with
        // isItemViewSwipeEnabled returning false.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Both values are adapter positions, so dragging row 2 over row 3 sends (2, 3). Returning
        // true tells ItemTouchHelper the move is applied, so it keeps tracking the row from its
        // new position.
        touchHelperContract.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper reports the end of a drag as IDLE with a null holder, so only the start
        // of a drag notifies the contract here; the release is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof AllSymbolsAdapter.AllSymbolsHolder) {
                touchHelperContract.onRowSelected((AllSymbolsAdapter.AllSymbolsHolder) viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the view's drag state first; only then is the contract told the
        // row was released.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof AllSymbolsAdapter.AllSymbolsHolder) {
            touchHelperContract.onRowClear((AllSymbolsAdapter.AllSymbolsHolder) viewHolder);
        }
    }

    public interface RecyclerViewRowTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(AllSymbolsAdapter.AllSymbolsHolder myViewHolder);

        void onRowClear(AllSymbolsAdapter.AllSymbolsHolder myViewHolder);
    }
}
