package ir.velvirex.galritro_Pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import ir.velvirex.R;
import ir.velvirex.galritro_Adapter.FAQAdapter;
import ir.velvirex.galritro_GUI.OkHttp.HttpBase;
import ir.velvirex.galritro_Model.GroupFaq;
import ir.velvirex.galritro_Operations.Connectivity.Connectivity;
import ir.velvirex.galritro_Operations.Operations;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SupportAndFAQ extends Fragment implements View.OnClickListener
{
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    View view;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    Bundle savedInstanceState;
    LinearLayout chatSupport, callSupport, termsAndConditions, loadingProgress, Error;
    TextView back, notificationNumber;
    ModelSupport modelSupport = new ModelSupport();
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private FAQAdapter mAdapter;
    CardView tryAgain;

    private void findView()
    {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        callSupport = view.findViewById(R.id.call_support);
        chatSupport = view.findViewById(R.id.chat_support);
        termsAndConditions = view.findViewById(R.id.terms_and_conditions);
        back = view.findViewById(R.id.back);
        notificationNumber = view.findViewById(R.id.notification_number);
        loadingProgress = view.findViewById(R.id.LoadingProgress);
        Error = view.findViewById(R.id._Linear_Error);
        tryAgain = view.findViewById(R.id.tryAgain);
    }

    private void initValue()
    {
        back.setOnClickListener(this);
        callSupport.setOnClickListener(this);
        chatSupport.setOnClickListener(this);
        termsAndConditions.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
    }

    private void initList()
    {
        final Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        mAdapter = new FAQAdapter(modelSupport.questions, getActivity());
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemAnimator(null);
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(new RecyclerViewExpandableItemManager.OnGroupExpandListener()
        {

            @Override
            public void onGroupExpand(int groupPosition, boolean fromUser, Object payload)
            {
                for (int i = 0; i < modelSupport.questions.size(); i++)
                {
                    if (mRecyclerViewExpandableItemManager.isGroupExpanded(i))
                    {
                        if (i != groupPosition)
                        {
                            mRecyclerViewExpandableItemManager.collapseGroup(i);
                        }
                    }
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.support_and_faq, container, false);
        this.savedInstanceState = savedInstanceState;
        findView();
        initValue();
        getData();
        return view;
    }

    private void getData()
    {
        Handler handlerGetData = new Handler();
        handlerGetData.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (Connectivity.isConnected(getActivity()))
                {
                    new SupportAndFaqAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
                else
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showError();
                        }
                    }, 1000);
                }
            }
        }, 400);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back:
                Operations.onBackPressedFragment(SupportAndFAQ.this);
                break;
            case R.id.call_support:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse("tel:" + modelSupport.supportPhoneNumber);
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.chat_support:
                Intent intentSupport = new Intent(getActivity(), Support.class);
                startActivity(intentSupport);
                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            case R.id.terms_and_conditions:
                Operations.LoadWebView(Operations.ConditionsUrl, getActivity());
                break;
            case R.id.tryAgain:
                getData();
                break;
        }
    }

    private class SupportAndFaqAsync extends AsyncTask
    {
        HttpBase httpBase;
        Request request;
        Response response;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            try
            {
                httpBase = new HttpBase();
                request = new Request.Builder().url(httpBase.apiSupportAndFaq).get().build();
                hideError();
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            try
            {
                response = httpBase.mClient.newCall(request).execute();
                if (response.isSuccessful())
                {
                    return response.body().string();
                }
                response.close();
            }
            catch (Exception ignored)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);
            try
            {
                if (response != null)
                {
                    if (response.isSuccessful() && o != null)
                    {
                        JSONObject jsonObject = new JSONObject(o.toString());
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = gsonBuilder.create();
                        modelSupport = gson.fromJson(jsonObject.toString(), new TypeToken<ModelSupport>()
                        {
                        }.getType());
                        initList();
                        loadingProgress.setVisibility(View.GONE);
                        Error.setVisibility(View.GONE);
                    }
                    else
                    {
                        showError();
                    }
                }
                else
                {
                    showError();
                }
            }
            catch (Exception e)
            {
                showError();
            }
        }
    }

    private class ModelSupport
    {
        @Expose
        private String supportPhoneNumber;
        @Expose
        private ArrayList<GroupFaq> questions = new ArrayList<>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mRecyclerViewExpandableItemManager != null)
        {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, mRecyclerViewExpandableItemManager.getSavedState());
        }
    }

    BroadcastReceiver messageCountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getMessageCounts();
        }
    };

    private void getMessageCounts()
    {
        if (Connectivity.isConnected(getActivity()))
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        HttpBase httpBase = new HttpBase();
                        Request request = new Request.Builder().url(httpBase.apiGetMessageCount).get().build();
                        Response response = httpBase.mClient.newCall(request).execute();
                        if (response.isSuccessful())
                        {
                            JSONObject jsonObject = new JSONObject(String.valueOf(response.body().string()));
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if (!jsonObject.isNull("count"))
                                        {
                                            if (jsonObject.getInt("count") > 0)
                                            {
                                                notificationNumber.setText(String.valueOf(jsonObject.getInt("count")));
                                                notificationNumber.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                notificationNumber.setVisibility(View.GONE);
                                            }
                                        }
                                        else
                                        {
                                            notificationNumber.setVisibility(View.GONE);
                                        }
                                    }
                                    catch (Exception ignore)
                                    {
                                    }
                                }
                            });
                        }
                        response.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden)
        {
            try
            {
                getMessageCounts();
                getActivity().registerReceiver(messageCountReceiver, new IntentFilter("update_message_count"));
            }
            catch (Exception ignore)
            {
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            getActivity().unregisterReceiver(messageCountReceiver);
        }
        catch (Exception ignore)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            getMessageCounts();
            getActivity().registerReceiver(messageCountReceiver, new IntentFilter("update_message_count"));
        }
        catch (Exception ignore)
        {
        }
    }

    private void showError()
    {
        loadingProgress.setVisibility(View.GONE);
        Error.setVisibility(View.VISIBLE);
    }

    private void hideError()
    {
        loadingProgress.setVisibility(View.VISIBLE);
        Error.setVisibility(View.GONE);
    }
}
