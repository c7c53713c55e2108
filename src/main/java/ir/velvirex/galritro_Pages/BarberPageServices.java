/*
 * Shows a salon's services grouped under pinned section headers in a RecyclerView, with a delayed
 * text search that filters them. onCreateView inflates the layout once and runs findView,
 * initValue, initList and initSearchMethod in that order, since each step uses views or data set
 * by the one before. The group list from the arguments is flattened into salonServices, one list
 * where each group adds a header entry (isSection true) followed by its services. ServiceAdapter
 * and the sticky header decoration both read salonServices directly, and every search rebuilds
 * that same list in place. Tapping a service's reserve button opens BookingActivity with that
 * service and the group list.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.ListView.StickHeaderItemDecoration;
import ir.velvirex.galritro_Model.GroupServices;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class BarberPageServices extends Fragment {


    RecyclerView recyclerView;
    View rootView;
    /**
     * Groups read from the fragment arguments; search builds filtered copies from it.
     */
    ArrayList<GroupServices> groupServiceList = new ArrayList<>();
    /**
     * Filtered copies of the groups for the latest search; cleared at the start of each search
     * run.
     */
    ArrayList<GroupServices> tempGroupServiceList = new ArrayList<>();
    /**
     * Flat rows shown by the adapter, with group headers placed before their services; filled by
     * initList and refilled by each search.
     */
    ArrayList<SalonService> salonServices = new ArrayList<>();
    LinearLayout moreRecordFuture;
    EditText editText;
    TextView cancel;

    @SuppressLint("ValidFragment")
    public BarberPageServices() {
    }


    /**
     * Must run after rootView is inflated, because every lookup searches inside it.
     */
    private void findView() {
        recyclerView = rootView.findViewById(R.id.listView);
        moreRecordFuture = rootView.findViewById(R.id.linear_more_future);
        editText = rootView.findViewById(R.id.edit_text);
        cancel = rootView.findViewById(R.id.cancel);
    }

    /**
     * The list is replaced only when arguments exist; with no arguments it stays empty and no rows
     * are shown.
     */
    private void initValue() {
        // Lets the search text wrap instead of scrolling sideways.
        editText.setHorizontallyScrolling(false);
        if (getArguments() != null) {
            groupServiceList = getArguments().getParcelableArrayList("groupServiceList");
        }
    }

    /**
     * Two groups, A with services a1 and a2 and B with b1, flatten to [A header, a1, a2, B header,
     * b1], and a2 and b1 get finalRow set to true.
     */
    private void initList() {
        for (int i = 0; i < groupServiceList.size(); i++) {
            SalonService service = new SalonService();
            service.name = groupServiceList.get(i).name;
            // Header rows take the group's id, so getItemViewType can send an id of -1 to the
            // empty layout.
            service.isSection = true;
            service.id = groupServiceList.get(i).id;

            salonServices.add(service);
            for (int ii = 0; ii < groupServiceList.get(i).salonServiceList.size(); ii++) {
                // finalRow is written on the service object itself and is true only for the last
                // service in its group; the adapter uses it to hide the divider.
                groupServiceList.get(i).salonServiceList.get(ii).finalRow = ii == groupServiceList.get(i).salonServiceList.size() - 1;
                salonServices.add(groupServiceList.get(i).salonServiceList.get(ii));
            }
        }

        ServiceAdapter adapter = new ServiceAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The decoration asks the adapter which row is the current header and how to draw it, so
        // the group title stays pinned at the top while scrolling.
        recyclerView.addItemDecoration(new StickHeaderItemDecoration(adapter));
    }

    private void initSearchMethod() {

        // A Handler made without a looper binds to the calling thread's looper, here the main
        // thread, so the search runnable can touch views.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tempGroupServiceList.clear();
                for (int i = 0; i < groupServiceList.size(); i++) {
                    GroupServices groupServices = new GroupServices();
                    groupServices.name = groupServiceList.get(i).name;
                    groupServices.id = groupServiceList.get(i).id;
                    // The copy gets the same SalonService objects, so finalRow writes further down
                    // also change the services reached through groupServiceList.
                    groupServices.salonServiceList.addAll(groupServiceList.get(i).salonServiceList);
                    tempGroupServiceList.add(groupServices);
                }
                // Filtering applies only when the trimmed query has at least two characters; a
                // blank or one-character query leaves every group in place.
                if (String.valueOf(editText.getText()).trim().length() > 1) {
                    for (int i = 0; i < tempGroupServiceList.size(); i++) {
                        for (int ii = 0; ii < tempGroupServiceList.get(i).salonServiceList.size(); ii++) {
                            // Case-sensitive substring match of the trimmed query against the
                            // service name.
                            if (!tempGroupServiceList.get(i).salonServiceList.get(ii).name.contains(String.valueOf(editText.getText()).trim())) {
                                tempGroupServiceList.get(i).salonServiceList.remove(ii);
                                // After remove(ii), the next service moves into index ii, so ii
                                // steps back to check it. For example, removing index 1 of [x, y,
                                // z] moves z to index 1, and ii drops to 0 and then returns to 1.
                                ii = ii - 1;
                            }
                        }
                        if (tempGroupServiceList.get(i).salonServiceList.isEmpty()) {
                            // Groups left with no matching service are dropped, using the same
                            // index step-back, so no header appears without services under it.
                            tempGroupServiceList.remove(i);
                            i = i - 1;
                        }
                    }
                }

                // Clears and refills the same list object, so the sticky decoration, which holds
                // the first adapter, still reads the current rows.
                salonServices.clear();
                for (int i = 0; i < tempGroupServiceList.size(); i++) {
                    SalonService service = new SalonService();
                    service.name = tempGroupServiceList.get(i).name;
                    service.isSection = true;
                    service.id = tempGroupServiceList.get(i).id;
                    salonServices.add(service);
                    for (int ii = 0; ii < tempGroupServiceList.get(i).salonServiceList.size(); ii++) {
                        tempGroupServiceList.get(i).salonServiceList.get(ii).finalRow = ii == tempGroupServiceList.get(i).salonServiceList.size() - 1;
                        salonServices.add(tempGroupServiceList.get(i).salonServiceList.get(ii));
                    }
                }
                // A fresh adapter makes the RecyclerView reload every row from the rebuilt
                // salonServices.
                ServiceAdapter adapter = new ServiceAdapter();
                recyclerView.setAdapter(adapter);
            }
        };

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, so the full list comes back after the
                // usual delay.
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A pending search is cancelled as soon as an edit starts.
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(runnable);
                // The cancel button is visible only while the field holds non-blank text.
                if (s.toString().trim().length() > 0) {
                    cancel.setVisibility(View.VISIBLE);
                } else {
                    cancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending run and schedules a new one 500 ms later, so a
                // search runs only once typing pauses.
                handler.postDelayed(runnable, 500);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept for the life of the fragment, so setup runs once and later calls return
        // the same view with its current filter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.services, container, false);
            findView();
            initValue();
            initList();
            initSearchMethod();
        }
        return rootView;
    }

    /**
     * Shows salonServices as service, group header or empty rows, and gives the sticky decoration
     * header positions, layouts and data.
     */
    public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickHeaderItemDecoration.StickyHeaderInterface {

        private final int TYPE_SERVICE = 0;
        private final int TYPE_GROUP = 1;
        private final int TYPE_EMPTY = 2;

        public ServiceAdapter() {
        }

        /**
         * Service rows use TYPE_SERVICE, header rows use TYPE_GROUP, and a header whose id is -1
         * uses TYPE_EMPTY with the empty layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (!salonServices.get(position).isSection)
                return TYPE_SERVICE;
            else if (salonServices.get(position).id == -1)
                return TYPE_EMPTY;
            else
                return TYPE_GROUP;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A view type other than the three constants leaves the holder null.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case TYPE_SERVICE:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_services_barber_list, parent, false);
                    viewHolder = new MyViewHolder(itemView);
                    break;
                case TYPE_GROUP:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group_list, parent, false);
                    viewHolder = new MyViewHolder2(itemView);
                    break;
                case TYPE_EMPTY:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false);
                    viewHolder = new MyViewHolder3(itemView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_SERVICE:
                    MyViewHolder holder = (MyViewHolder) viewHolder;
                    holder.name.setText(Operations.ReplaceNumEnToFa(salonServices.get(position).name));
                    holder.appointment.setText(R.string.reserve_appointment);
                    //noinspection deprecation
                    Spanned timeSpan = Html.fromHtml(String.format(getResources().getString(R.string.duration_minute), Operations.ReplaceNumEnToFa(String.valueOf(salonServices.get(position).duration))));
                    String priceString;
                    // Price type 2 shows only the type name, 1 shows the price and 3 shows the
                    // starting price. Any other value leaves priceAndTime as it was on the reused
                    // row.
                    switch (salonServices.get(position).priceType) {
                        case 2:
                            String priceTypeName = Operations.getPriceTypeName(salonServices.get(position).priceType);
                            holder.priceAndTime.setText(priceTypeName + " ، " + timeSpan);
                            break;
                        case 1:
                            //noinspection deprecation
                            priceString = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(salonServices.get(position).price))))));
                            holder.priceAndTime.setText(priceString + " ، " + timeSpan);
                            break;
                        case 3:
                            //noinspection deprecation
                            priceString = String.valueOf(Html.fromHtml(String.format(getResources().getString(R.string.price_toman_start_from), Operations.ReplaceNumEnToFa(Operations.decimalFormat(String.valueOf(salonServices.get(position).price))))));
                            holder.priceAndTime.setText(priceString + " ، " + timeSpan);
                            break;
                    }

                    // The listener is set again on every bind, so a reused row opens the service
                    // at its current position.
                    holder.appointment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), BookingActivity.class);
                            // Casts the host activity to BarberPage to read salonId, so this
                            // fragment must be hosted there.
                            intent.putExtra("bizId", ((BarberPage) getActivity()).salonId);
                            intent.putExtra("MyService", salonServices.get(position));
                            // Passes the full groupServiceList, not the search-filtered copy.
                            intent.putExtra("groupServiceList", groupServiceList);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    });

                    // INVISIBLE hides the divider under a group's last service but keeps its
                    // space.
                    if (salonServices.get(position).finalRow) {
                        holder.view.setVisibility(View.INVISIBLE);
                    } else {
                        holder.view.setVisibility(View.VISIBLE);
                    }

                    break;
                case TYPE_GROUP:
                    MyViewHolder2 holder2 = (MyViewHolder2) viewHolder;
                    holder2.groupName.setText(Operations.ReplaceNumEnToFa(salonServices.get(position).name));
                    break;
                // Empty rows have no data to bind.
                case TYPE_EMPTY:
                    break;
            }

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, priceAndTime, appointment;
            public View view;

            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                priceAndTime = view.findViewById(R.id.price_and_time);
                appointment = view.findViewById(R.id.appoint);
                this.view = view.findViewById(R.id.view);
                name.setTypeface(Operations.sans);
                priceAndTime.setTypeface(Operations.sans);
                appointment.setTypeface(Operations.sans);
            }
        }

        public class MyViewHolder2 extends RecyclerView.ViewHolder {
            TextView groupName;

            public MyViewHolder2(View view) {
                super(view);
                groupName = view.findViewById(R.id.name);
                groupName.setTypeface(Operations.sans);
            }
        }

        public class MyViewHolder3 extends RecyclerView.ViewHolder {
            public MyViewHolder3(View view) {
                super(view);
            }
        }

        @Override
        public int getItemCount() {
            return salonServices.size();
        }

        @Override
        public int getHeaderPositionForItem(int itemPosition) {
            // Walks back from the item until it reaches a header. In [H0, s1, H2, s3, s4], item 4
            // returns 2. If no header is found, it returns 0.
            int headerPosition = 0;
            do {
                if (this.isHeader(itemPosition)) {
                    headerPosition = itemPosition;
                    break;
                }
                itemPosition -= 1;
            } while (itemPosition >= 0);
            return headerPosition;
        }

        @Override
        public int getHeaderLayout(int headerPosition) {
            // Uses the same id of -1 test as getItemViewType, so the pinned header uses the same
            // layout as the row it copies.
            if (salonServices.get(headerPosition).id == -1) {
                return R.layout.empty_view;
            } else
                return R.layout.row_group_list;
        }

        @Override
        public void bindHeaderData(View header, int headerPosition) {
            // Empty-layout headers have no name view, so binding is skipped for them.
            if (salonServices.get(headerPosition).id != -1) {
                TextView name = header.findViewById(R.id.name);
                name.setTypeface(Operations.sans);
                name.setText(Operations.ReplaceNumEnToFa(salonServices.get(headerPosition).name));
            }
        }

        @Override
        public boolean isHeader(int itemPosition) {
            // A row counts as a header when its isSection flag is set, whether it uses the group
            // layout or the empty layout.
            return salonServices.get(itemPosition).isSection;
        }
    }
}
