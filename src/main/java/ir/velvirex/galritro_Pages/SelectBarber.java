/*
 * Lists the barbers of one salon service taken from the intent, labels each barber's availability
 * at the service's start time, and returns the barber the user taps. onCreate must run findView,
 * initValue, initAvailability and initRecycler in that order, because each step reads what the
 * previous one set. initAvailability writes Barber.jobTitle. The adapter both displays that title
 * and checks it on tap. Only an empty title or the plain "available" title lets the barber be
 * returned with RESULT_OK.
 */
package ir.velvirex.galritro_Pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.GlideApp.GlideApp;
import ir.velvirex.galritro_Model.Barber;
import ir.velvirex.galritro_Model.BarberTime;
import ir.velvirex.galritro_Model.SalonService;
import ir.velvirex.galritro_Model.Time;
import ir.velvirex.galritro_Operations.Operations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SelectBarber extends AppCompatActivity implements View.OnClickListener {
    TextView back;
    RecyclerView recycler;
    Adapter adapter;

    ArrayList<SalonService> services;
    /**
     * Index in services of the service being assigned; it is also sent back with the result.
     */
    int positionService;
    String startTime;
    /**
     * startTime as minutes after midnight, compared against each barber's slots.
     */
    int startMin;

    private void findView() {
        back = findViewById(R.id.back);
        recycler = findViewById(R.id.recycler);
    }

    private void initValue() {
        if (getIntent().getExtras() != null) {
            positionService = getIntent().getExtras().getInt("position");
            services = getIntent().getExtras().getParcelableArrayList("services");
        }
        back.setOnClickListener(this);
    }

    private void initAvailability() {
        // The service at index 0 takes its start from whichever Time is marked selected; any other
        // service starts at its first Time.
        if (positionService == 0) {
            for (Time time : services.get(positionService).times) {
                if (time.isSelected) {
                    startTime = time.time;
                    break;
                }
            }
        } else {
            startTime = services.get(positionService).times.get(0).time;
        }

        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            Date mDate = simpleDateFormat.parse(startTime);

            // Converts "HH:mm" to minutes; for example, "09:30" gives 9 * 60 + 30 = 570.
            startMin = (mDate.getHours() * 60) + mDate.getMinutes();

        } catch (ParseException e1) {
            e1.printStackTrace();
        }


        for (Barber barber : services.get(positionService).barbers) {
            boolean isAvailable = false;
            for (BarberTime barberTime : barber.barberTimes) {
                // Available now means some slot's text equals startTime exactly, so both must use
                // the same "HH:mm" form.
                if (barberTime.startTime.toString().equals(startTime)) {
                    isAvailable = true;
                    barber.jobTitle = getResources().getString(R.string.text_status_available);
                    break;
                }
            }

            // Not free at the chosen time: show the next later free time, if any
            if (!isAvailable) {
                for (BarberTime barberTime : barber.barberTimes) {
                    try {
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                        Date mDate = simpleDateFormat.parse(barberTime.startTime.toString());

                        int slotMin = (mDate.getHours() * 60) + mDate.getMinutes();
                        // The first slot in list order that is later than the start wins. With a
                        // start of 570, a slot of "10:15" gives 615, so h = 10 and m = 15; single
                        // digits are padded, so 545 shows as "09:05".
                        if (slotMin > startMin) {
                            int h = slotMin / 60;
                            int m = slotMin % 60;
                            // The formatted resource goes through Html.fromHtml and back to a
                            // plain String, so any markup in it is removed before it is stored as
                            // the title.
                            barber.jobTitle = Html.fromHtml(
                                    String.format(getResources().getString(R.string.text_status_available_in),
                                            (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m))
                            ).toString();
                            isAvailable = true;
                            break;
                        }
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }

                // No slot at or after the start time, so the barber is marked not available.
                if (!isAvailable) {
                    barber.jobTitle = getResources().getString(R.string.text_status_not_available);
                }
            }
        }
    }

    private void initRecycler() {
        adapter = new Adapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(SelectBarber.this, LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Operations.setStatusBarColored(this);
        setContentView(R.layout.select_barber);

        findView();
        initValue();
        initAvailability();
        initRecycler();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                finish();
                overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                break;
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectBarber.this).inflate(R.layout.adapter_select_barber, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            // Reads the barber straight from services on each bind, so the titles set by
            // initAvailability are what is shown.
            Barber barber = services.get(positionService).barbers.get(position);

            GlideApp.with(SelectBarber.this).load(barber.imgUrl)
                    .error(R.drawable.avatar)
                    .placeholder(R.drawable.avatar).into(holder.image);
            holder.name.setText(barber.name);
            holder.status.setText(Operations.ReplaceNumEnToFa(barber.jobTitle));

            holder.lnrRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Barbers labelled "available in" or "not available" only get a toast; a
                    // pickable one is returned with its service index, and the screen closes with
                    // the back animation.
                    if (barber.jobTitle.equals("") || barber.jobTitle.equals(getResources().getString(R.string.text_status_available))) {
                        setResult(RESULT_OK, new Intent().putExtra("barber", barber).putExtra("position", positionService));
                        finish();
                        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
                    } else
                        Toast.makeText(SelectBarber.this, getResources().getString(R.string.error_barber_not_available), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the same service's barber list that onBindViewHolder indexes.
            return services.get(positionService).barbers.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, status;
            public LinearLayout lnrRoot;
            public CircleImageView image;
            public View view;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                lnrRoot = itemView.findViewById(R.id.lnrRoot);
                name = itemView.findViewById(R.id.name);
                status = itemView.findViewById(R.id.status);
                image = itemView.findViewById(R.id.image);
                view = itemView.findViewById(R.id.view);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so every exit goes through finish with the back animation, and no
        // result is set.
        back.callOnClick();
    }
}
