/*
 * Fetches FAQ content through ConfigProcess.faq and shows it as inflated rows in one layout. The
 * "faq" array of the response is parsed into MainHeader sections, each holding SubContent
 * question/answer pairs taken from its "rows" array, and the sections are collected in faqList.
 * updateViews then appends, for each section, a header row followed by one row per question. All
 * rows use the same row layout, with the text views each row does not need hidden.
 */
package go.dev.newui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFAQActivity extends BaseActivity implements View.OnClickListener {

    private List<MainHeader> faqList;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfaq);
        faqList = new ArrayList<>();
        init();
    }

    private void init(){
        // The back button is handed to the base activity, which handles it. This class's own
        // onClick is never attached to it here.
        setCurrentBackButton(findViewById(R.id.btnBack));

        toolbar = this.findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.help_faq));

        makeRequest();
    }

    private void makeRequest(){
        ConfigProcess.faq(new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {

                    JSONArray root = arg.getJSONArray("faq");
                    // A malformed entry throws out of both loops, so updateViews is skipped and
                    // nothing is shown, not even sections already parsed.
                    for(int i = 0; i < root.length(); i++){
                        JSONObject obj = root.getJSONObject(i);

                        MainHeader mainHeader = new MainHeader();
                        mainHeader.title = obj.getString("header");

                        List<SubContent> listSub = new ArrayList<>();
                        JSONArray _array = obj.getJSONArray("rows");
                        for(int a = 0; a < _array.length(); a++){
                            JSONObject _obj = _array.getJSONObject(a);

                            SubContent subContent = new SubContent();
                            subContent.title = _obj.getString("question");
                            subContent.content = _obj.getString("answer");

                            listSub.add(subContent);
                        }
                        mainHeader.contentList = listSub;

                        faqList.add(mainHeader);
                    }

                    updateViews();

                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    private void updateViews(){

        LinearLayout layout = findViewById(R.id.root);
        // Rows are appended to the root without removing existing children. Each call adds the
        // whole list again.
        for(int i = 0; i < faqList.size(); i++){

            MainHeader mainHeader = faqList.get(i);

            // Inflating with attachToRoot false applies the root's layout params without attaching
            // the row. addView then places it in order.
            View v = getLayoutInflater().inflate(R.layout.row_faq_content, layout, false);
            TextView txtMainHeader = v.findViewById(R.id.txtHeader);
            TextView txtSubHeader = v.findViewById(R.id.txtSubHeader);
            TextView txtContent = v.findViewById(R.id.txtContent);

            txtMainHeader.setText(mainHeader.title);
            txtSubHeader.setVisibility(View.GONE);
            txtContent.setVisibility(View.GONE);

            layout.addView(v);

            // Question rows follow their header, so the section order and the order of questions
            // within it match the JSON.
            for(int x = 0; x < mainHeader.contentList.size(); x++){

                SubContent subContent = mainHeader.contentList.get(x);

                View _view = getLayoutInflater().inflate(R.layout.row_faq_content, layout, false);
                TextView _mainHeader = _view.findViewById(R.id.txtHeader);
                TextView _subHeader = _view.findViewById(R.id.txtSubHeader);
                TextView _txtContent = _view.findViewById(R.id.txtContent);

                _mainHeader.setVisibility(View.GONE);
                _subHeader.setText(subContent.title);
                // Answers are parsed as HTML, so markup in the server text is rendered rather than
                // shown raw.
                _txtContent.setText(Html.fromHtml(subContent.content));

                layout.addView(_view);
            }


        }

    }

    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);
        super.onResume();
    }

    /**
     * Plain holders filled by makeRequest. contentList is always set, possibly to an empty list,
     * for each parsed section.
     */
    class MainHeader {
        public String title;
        public List<SubContent> contentList;
    }

    class SubContent{
        public String title;
        public String content;
    }
}
