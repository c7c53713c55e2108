/*
 * Shows a wallet transaction history in a RecyclerView, with one footer row after the last
 * transaction. getItemViewType gives the footer type 1 (loading layout) while hasMore is true and
 * type 2 (empty layout) otherwise. onBindViewHolder fills only type-0 rows, with title, optional
 * description, amount with a sign-dependent background, and creation date, each text passed
 * through Operations.ReplaceNumEnToFa.
 */
package ir.velvirex.galritro_Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_Model.WalletTransaction;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    ArrayList<WalletTransaction> items;
    /**
     * Picks the footer layout; the footer changes only once RecyclerView asks for its view type
     * again.
     */
    public boolean hasMore;

    public HistoryAdapter(Activity activity, ArrayList<WalletTransaction> items) {
        this.activity = activity;
        this.items = items;

        this.hasMore = false;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer index equals items.size(), so an empty list still shows one row.
        if (position == items.size()) {
            if (this.hasMore) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(activity).inflate(R.layout.adapter_sale_history, parent, false);
                return new MyViewHolder(view);
            case 1:
                view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_view, parent, false);
                return new MyViewHolderLoading(view);
            case 2:
                view = LayoutInflater.from(activity).inflate(R.layout.layout_empty_view, parent, false);
                return new MyViewHolderEmpty(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) {
            MyViewHolder row = (MyViewHolder) holder;

            // A null title clears the text instead, so a recycled row never keeps an earlier
            // title.
            if (items.get(position).title != null) {
                row.txtTitle.setText(Operations.ReplaceNumEnToFa(items.get(position).title));
            } else {
                row.txtTitle.setText("");
            }
            // A null or empty description hides the view so it takes no space; the other branch
            // resets VISIBLE because rows are recycled.
            if (items.get(position).description == null || items.get(position).description.isEmpty()) {
                row.txtDesc.setVisibility(View.GONE);
            } else {
                row.txtDesc.setVisibility(View.VISIBLE);
                row.txtDesc.setText(Operations.ReplaceNumEnToFa(items.get(position).description));
            }
            // The amount is shown without its sign: -50000 and 50000 both pass "50000" to
            // decimalFormat, and only the background below tells them apart. Zero shows the free
            // string instead.
            if (items.get(position).amount != 0) {
                row.txtPrice.setText(Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(Math.abs(items.get(position).amount)))));
            } else {
                row.txtPrice.setText(activity.getResources().getString(R.string.free));
            }
            // Positive amounts get the green background; zero and negative amounts get the red
            // one.
            if (items.get(position).amount > 0) {
                row.txtPrice.setBackground(activity.getResources().getDrawable(R.drawable.back_price_green));
            } else if (items.get(position).amount <= 0) {
                row.txtPrice.setBackground(activity.getResources().getDrawable(R.drawable.back_price_red));
            }
            row.txtDateTime.setText(Operations.ReplaceNumEnToFa(items.get(position).createDate));

        }
    }

    @Override
    public int getItemCount() {
        // Adds the footer row to the transaction count.
        return items.size() + 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtDesc, txtPrice, txtDateTime;

        public MyViewHolder(@NonNull View view) {
            super(view);
            // These ids must exist in adapter_sale_history.
            txtTitle = view.findViewById(R.id.txtTitle);
            txtDesc = view.findViewById(R.id.txtDesc);
            txtPrice = view.findViewById(R.id.txtPrice);
            txtDateTime = view.findViewById(R.id.txtDateTime);
        }
    }

    public class MyViewHolderEmpty extends RecyclerView.ViewHolder {
        public MyViewHolderEmpty(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class MyViewHolderLoading extends RecyclerView.ViewHolder {
        public MyViewHolderLoading(@NonNull View itemView) {
            super(itemView);
        }
    }

}
