/*
 * Loads phone rows from the device contacts provider into a selectable list, lets the user filter
 * it by name or number, and opens an SMS composer addressed to the chosen numbers with text taken
 * from the fragment arguments. onCreateView wires the views and then getContacts fills two lists:
 * contacts holds every loaded entry, and tempContacts holds the filtered subset the adapter shows.
 * Both lists hold the same ModelContact objects, so ticking a row in a filtered view also marks it
 * in the full list. Select-all, the counters and the continue button all read that full list.
 * Filtering runs in memory over contacts, either after a typing pause or at once from the search
 * key or icon.
 */
package ir.velvirex.galritro_Pages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

public class ContactList extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * SMS body for the intent; it stays empty when there are no arguments, but Bundle.getString
     * returns null if arguments exist without this key.
     */
    private String shareSmsText = "";
    RecyclerView recyclerContacts;

    View view;
    TextView back, label, iconName, search_cancel, txtSelectAll, checkBoxSelectAll, search_icon, txtContinue;
    EditText edtSearch;
    CardView cardContinue;
    RelativeLayout rltSelectAll;

    AdapterContacts adapterContacts;
    /**
     * contacts is the full loaded list; tempContacts is the list the adapter binds, and
     * searchIntoContacts rebuilds it on every search.
     */
    ArrayList<ModelContact> contacts, tempContacts;

    /**
     * Needs view to be inflated first, because every lookup goes through it.
     */
    private void findView() {
        back = view.findViewById(R.id.back);
        label = view.findViewById(R.id.label);
        iconName = view.findViewById(R.id.icon_name);
        search_cancel = view.findViewById(R.id.search_cancel);

        rltSelectAll = view.findViewById(R.id.rltSelectAll);
        txtSelectAll = view.findViewById(R.id.txtSelectAll);
        checkBoxSelectAll = view.findViewById(R.id.checkBoxSelectAll);
        search_icon = view.findViewById(R.id.search_icon);
        edtSearch = view.findViewById(R.id.edtSearch);
        recyclerContacts = view.findViewById(R.id.recyclerContacts);
        cardContinue = view.findViewById(R.id.cardContinue);
        txtContinue = view.findViewById(R.id.txtContinue);
    }

    /**
     * Creates both lists, which getContacts and the adapter use, so this has to run before either
     * of them.
     */
    private void initValue() {
        if (getArguments() != null) {
            shareSmsText = getArguments().getString("shareSmsText");
        }

        back.setOnClickListener(this);
        search_icon.setOnClickListener(this);
        search_cancel.setOnClickListener(this);
        rltSelectAll.setOnClickListener(this);
        cardContinue.setOnClickListener(this);
        edtSearch.setOnEditorActionListener(this);
        contacts = new ArrayList<>();
        tempContacts = new ArrayList<>();
    }

    private void initRecycler() {
        adapterContacts = new AdapterContacts();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerContacts.setLayoutManager(layoutManager);
        recyclerContacts.setItemAnimator(new DefaultItemAnimator());
        recyclerContacts.setAdapter(adapterContacts);
    }

    /**
     * Debounces searching. beforeTextChanged and onTextChanged drop any pending search, and
     * afterTextChanged posts a new one 500 ms ahead, so only the last edit in a burst triggers a
     * search.
     */
    private void initSearchMethod() {
        Handler handlerSearch = new Handler();
        Runnable workSearch = new Runnable() {
            @Override
            public void run() {
                String text = edtSearch.getText().toString();
                searchIntoContacts(text);
            }
        };
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                handlerSearch.removeCallbacks(workSearch);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handlerSearch.removeCallbacks(workSearch);
                if (s.length() == 0) {
                    search_cancel.setVisibility(View.GONE);
                } else {
                    search_cancel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" then "b" within 500 ms cancels the first post, so one search
                // for "ab" runs 500 ms after the "b".
                handlerSearch.postDelayed(workSearch, 500);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // The order matters: initValue attaches listeners to the views findView found, and
        // initRecycler must create adapterContacts before getContacts calls notifyDataSetChanged
        // on it.
        findView();
        initValue();
        initRecycler();
        initSearchMethod();

        getContacts("");

        return view;
    }

    /**
     * An empty name queries every phone row; any other name becomes a LIKE '%name%' selection
     * argument. Both queries sort by display name, and the results replace both lists.
     */
    private void getContacts(String name) {
        Cursor phones;
        if (name.equals("")) {
            phones = view.getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } else {
            phones = view.getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                    new String[]{"%" + name + "%"},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        }
        Contacts mContacts = new Contacts();
        while (phones.moveToNext()) {
            ModelContact temp = new ModelContact();
            temp.name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            temp.phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Only the last added entry is compared, after spaces are removed. For example, "0912
            // 345 6789" directly followed by "09123456789" keeps one entry, but the same number
            // with another row between them is kept twice.
            if (mContacts.getArrayContact().size() == 0) {
                mContacts.addContact(temp);
            } else {
                // skip a row whose number repeats the previously added one
                String lastContact = mContacts.getArrayContact().get(mContacts.getArrayContact().size() - 1).phone;
                if (!temp.phone.replace(" ", "").equals(lastContact.replace(" ", ""))) {
                    mContacts.addContact(temp);
                }
            }
        }
        phones.close();


        // Both lists are refilled from the same load, so the display starts unfiltered.
        contacts.clear();
        contacts.addAll(mContacts.arrayContacts);

        tempContacts.clear();
        tempContacts.addAll(mContacts.arrayContacts);

        adapterContacts.notifyDataSetChanged();

        // Builds a label such as text_select_all + " (42)" for 42 entries, with the count passed
        // through Operations.ReplaceNumEnToFa.
        String txtSelectAllCount = getResources().getString(R.string.text_select_all) + " (" + Operations.ReplaceNumEnToFa(String.valueOf(contacts.size())) + ")";
        SpannableStringBuilder selectAllCount = new SpannableStringBuilder(txtSelectAllCount);
        txtSelectAll.setText(selectAllCount);
    }

    /**
     * Matches case-insensitively as a substring of the name or the phone. Phones keep their spaces
     * here, so "09123" does not match "0912 3456". An empty query restores every entry.
     */
    private void searchIntoContacts(String name) {
        tempContacts.clear();
        name = name.toLowerCase();
        if (name.equals("")) {
            tempContacts.addAll(contacts);
        } else {
            for (ModelContact temp : contacts) {
                String itemName = temp.name.toLowerCase();
                String itemPhone = temp.phone.toLowerCase();
                if (itemName.contains(name) || itemPhone.contains(name)) {
                    tempContacts.add(temp);
                }
            }
        }
        adapterContacts.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the listeners registered in initValue.
        switch (v.getId()) {
            case R.id.back:
                Operations.onBackPressedFragment(this);
                break;
            // Clearing the text also schedules a debounced search through the watcher; the direct
            // call updates the list at once.
            case R.id.search_cancel:
                edtSearch.setText("");
                searchIntoContacts("");
                Operations.hideKeyboard(getActivity());
                break;
            // The current icon text decides the direction. Select-all then sets every entry in
            // contacts, including rows hidden by the current filter.
            case R.id.rltSelectAll:
                String iconSelectContact = String.valueOf(checkBoxSelectAll.getText());
                if (iconSelectContact.equals(getResources().getString(R.string.icon_circle_empty))) {
                    checkBoxSelectAll.setText(getResources().getString(R.string.icon_confirm));
                    checkBoxSelectAll.setTextColor(getResources().getColor(R.color.themeGreen));
                    setCheckedAll(true);
                } else {
                    checkBoxSelectAll.setText(getResources().getString(R.string.icon_circle_empty));
                    checkBoxSelectAll.setTextColor(getResources().getColor(R.color.gray_2));
                    setCheckedAll(false);
                }
                break;
            // Runs the search at once and hides the keyboard through the window token of the
            // focused view.
            case R.id.search_icon:
                String edtTxt = edtSearch.getText().toString();
                searchIntoContacts(edtTxt);
                InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                break;
            // Collects checked numbers from the full list in load order. Above 500 it only shows a
            // toast and sends nothing.
            case R.id.cardContinue:
                ArrayList<String> chosenPhones = new ArrayList<>();
                for (ModelContact temp : contacts) {
                    if (temp.check) {
                        chosenPhones.add(temp.phone);
                    }
                }
                if(chosenPhones.size() > 500) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.please_select_less_than_500_contact), Toast.LENGTH_LONG).show();
                } else {
                    // The list's string form is turned into a separated recipient list, for
                    // example [0912, 0935] becomes "sms:0912; 0935".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + chosenPhones.toString().replace("[", "").replace("]", "").replace(",", ";")));
                    intent.putExtra("sms_body", shareSmsText);
                    getContext().startActivity(intent);
                }
                break;
        }
    }

    /**
     * Sets every entry, then refreshes the rows, the continue button state and the selected count.
     */
    private void setCheckedAll(boolean check) {
        for (ModelContact temp : contacts) {
            temp.check = check;
        }
        adapterContacts.notifyDataSetChanged();

        checkSelectContinue();
        checkCountSelected();
    }

    /**
     * Counts checked entries in the full list. Zero gives the plain continue label and a disabled
     * gray card; any other count adds " (n)" and enables the green card.
     */
    private void checkCountSelected() {
        int count = 0;
        for (ModelContact temp : contacts) {
            if (temp.check) {
                count++;
            }
        }
        String txtContinueCount = getResources().getString(R.string.text_continue) + " (" + Operations.ReplaceNumEnToFa(String.valueOf(count)) + ")";
        SpannableStringBuilder continueCount = new SpannableStringBuilder(txtContinueCount);
        txtContinue.setText(count == 0 ? getResources().getString(R.string.text_continue) : continueCount);

        if (count == 0) {
            cardContinue.setEnabled(false);
            cardContinue.setCardBackgroundColor(getResources().getColor(R.color.gray_2));
        } else {
            cardContinue.setEnabled(true);
            cardContinue.setCardBackgroundColor(getResources().getColor(R.color.themeGreen));
        }
    }

    /**
     * Stops at the first checked entry and enables the card. With no checked entry it disables the
     * card and returns false. checkCountSelected sets the same state again right after this.
     */
    private boolean checkSelectContinue() {
        for (ModelContact temp : contacts) {
            if (temp.check) {
                cardContinue.setEnabled(true);
                cardContinue.setCardBackgroundColor(getResources().getColor(R.color.themeGreen));
                return true;
            }
        }
        cardContinue.setEnabled(false);
        cardContinue.setCardBackgroundColor(getResources().getColor(R.color.gray_2));
        return false;
    }

    /**
     * Returns true only for the keyboard search action; other actions are left for default
     * handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String edtTxt = edtSearch.getText().toString();
            searchIntoContacts(edtTxt);
            Operations.hideKeyboard(getActivity());
            handled = true;
        }
        return handled;
    }

    /**
     * Binds tempContacts, so positions refer to the filtered list, not to contacts.
     */
    public class AdapterContacts extends RecyclerView.Adapter<AdapterContacts.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_contacts, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            holder.txtName.setText(tempContacts.get(position).name);
            holder.checkBoxSelect.setText(tempContacts.get(position).check ? getResources().getString(R.string.icon_confirm) : getResources().getString(R.string.icon_circle_empty));
            holder.checkBoxSelect.setTextColor(tempContacts.get(position).check ? getResources().getColor(R.color.themeGreen) : getResources().getColor(R.color.gray_2));
            // Hides the divider under the last visible row.
            holder.div_view.setVisibility(position == tempContacts.size() - 1 ? View.GONE : View.VISIBLE);

            // The row and its checkbox share this handler. It flips the entry's check and redraws
            // only that row, then refreshes the select-all icon, the continue card and the count.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tempContacts.get(position).check = !tempContacts.get(position).check;
                    adapterContacts.notifyItemChanged(position);
                    checkAll();
                    checkSelectContinue();
                    checkCountSelected();
                }
            };
            holder.lnrRoot.setOnClickListener(onClickListener);
            holder.checkBoxSelect.setOnClickListener(onClickListener);
        }

        /**
         * Shows the confirm icon only when every entry in contacts is checked. With an empty list
         * the loop never clears the flag, so the confirm icon shows.
         */
        private void checkAll() {
            boolean check = true;
            for (ModelContact temp : contacts) {
                if (!temp.check) {
                    check = false;
                    break;
                }
            }
            if (!check) {
                checkBoxSelectAll.setText(getResources().getString(R.string.icon_circle_empty));
                checkBoxSelectAll.setTextColor(getResources().getColor(R.color.gray_2));
            } else {
                checkBoxSelectAll.setText(getResources().getString(R.string.icon_confirm));
                checkBoxSelectAll.setTextColor(getResources().getColor(R.color.themeGreen));
            }
        }

        @Override
        public int getItemCount() {
            return tempContacts.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout lnrRoot;
            private TextView txtName, checkBoxSelect;
            private View div_view;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                lnrRoot = itemView.findViewById(R.id.lnrRoot);
                txtName = itemView.findViewById(R.id.txtName);
                checkBoxSelect = itemView.findViewById(R.id.checkBoxSelect);
                div_view = itemView.findViewById(R.id.div_view);
            }
        }
    }

    /**
     * Collects rows during one getContacts load, and the de-duplication check reads its last
     * element.
     */
    public class Contacts {
        private ArrayList<ModelContact> arrayContacts;

        public Contacts() {
            arrayContacts = new ArrayList<>();
        }

        public void addContact(ModelContact mContact) {
            arrayContacts.add(mContact);
        }

        public ArrayList<ModelContact> getArrayContact() {
            return arrayContacts;
        }
    }

    /**
     * One phone row. check is the selection state and starts false.
     */
    public class ModelContact {
        public String name;
        public String phone;
        public boolean check;
    }
}
