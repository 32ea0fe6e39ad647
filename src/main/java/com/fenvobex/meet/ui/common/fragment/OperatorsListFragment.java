/*
 * Lets the user pick an operator from the list passed in the arguments and returns it to the
 * caller as a SELECT_OPERATOR result. A click stores the position, shows a progress dialog and
 * requests operator info; an OK response copies the partner flag and page suffix onto the chosen
 * operator. Success and failure both hand mReturnSelectedOperator to runOnUiThread, which hides
 * the progress and closes with the operator in a Bundle. When the test_tours_enabled resource is
 * false, onCreate first drops the operator whose id is TEST_TOUR_OPERATOR_ID.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.OperatorInfoRequest;
import com.fenvobex.meet.network.response.OperatorInfoResponse;
import com.fenvobex.meet.ui.common.adapter.OperatorsListAdapter;
import com.fenvobex.meet.util.Constants;

import java.util.List;

public class OperatorsListFragment extends AbstractListFragment<Operator> {

    /**
     * Operator id removed by checkTestOperator when test tours are disabled.
     */
    private static final long TEST_TOUR_OPERATOR_ID = 1310;

    private List<Operator> mOperators;

    /**
     * Adapter position stored by onItemClick and read later by the response listener and
     * mReturnSelectedOperator.
     */
    private int mSelectedIndex;

    private Runnable mReturnSelectedOperator;

    private ResponseListener<OperatorInfoResponse> mOperatorInfoResponseListener = new ResponseListener<OperatorInfoResponse>() {
        @Override
        public void onReturn(OperatorInfoResponse response, AbstractNetworkRequest<OperatorInfoResponse> request) {
            // A non-OK status leaves the operator unchanged, but it is still returned.
            if (response.isStatusOk()) {
                Operator selectedOperator = (Operator) mAdapter.getItem(mSelectedIndex);
                selectedOperator.setIsPartner(response.isPartner());
                selectedOperator.setPageSuffix(response.getPageSuffix());
            }
            runOnUiThread(mReturnSelectedOperator);
        }

        @Override
        public void onFail(Exception error, AbstractNetworkRequest<OperatorInfoResponse> request) {
            super.onFail(error, request);
            runOnUiThread(mReturnSelectedOperator);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReturnSelectedOperator = new Runnable() {
            @Override
            public void run() {

                hideProgressLoading();

                Bundle bundle = new Bundle();
                // Uses the same key, the class's simple name, that onCreate uses to read the
                // operator list.
                bundle.putSerializable(Operator.class.getSimpleName(), (Operator) mAdapter.getItem(mSelectedIndex));

                closeFragmentWithResult(Activity.RESULT_OK, bundle);
            }
        };

        mCode = FragmentRequestCode.SELECT_OPERATOR;

        List<Operator> operators = (List<Operator>) getArguments().getSerializable(Operator.class
                .getSimpleName());

        // Called before the list becomes the adapter's data source, so a removed operator is never
        // shown.
        checkTestOperator(operators);

        mOperators = operators;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.operators_fragment, null);

        // An existing adapter is reused when the view is created again.
        if (mAdapter == null) {
            mAdapter = new OperatorsListAdapter(getApplicationContext(), getInflater());
        }

        mAdapter.setDataSource(mOperators);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        showProgressLoading(R.string.dialog_progress_please_wait);

        mSelectedIndex = position;

        Operator selectedOperator = (Operator) mAdapter.getItem(mSelectedIndex);

        OperatorInfoRequest request = new OperatorInfoRequest(getApplicationContext());
        request.addParameter(Constants.REQUEST_PARAMETER_OPERATOR_ID, selectedOperator.getOperatorId());
        RequestHandler.executeRequestAsync(request, mOperatorInfoResponseListener);
    }

    @Override
    public void setupFragmentViews() {
        loadData();
    }

    @Override
    public void loadData() {
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        mOperators = null;
        super.onDestroy();
    }

    /**
     * Check if there is a test tour operator in the operator list. If so, remove it if test tours are disabled.
     */
    private void checkTestOperator(List<Operator> operators) {
        if (!getResources().getBoolean(R.bool.test_tours_enabled)) {
            int count = operators.size();
            // Only the first match is removed. The loop then stops, so it never indexes past the
            // list's reduced size: with 3 operators and a match at index 1, that item is removed
            // and the loop ends.
            for (int i = 0 ; i < count ; i++) {

                if (operators.get(i).getOperatorId() == TEST_TOUR_OPERATOR_ID) {
                    operators.remove(i);
                    break;
                }
            }
        }
    }
}
