/*
 * Shows one project's trade ideas as a swipeable stack of cards. onCreateView sets
 * STORAGE.LastPage, wires the home, refresh and add-idea buttons, and starts getCardsFromSite. The
 * server's reply arrives later, is parsed by getInfoJSON into cards_data, and is bound to the
 * CardStack through SwipeCardAdapter. Discarding a card in direction 1 or 3 opens it in CardInfo
 * through STORAGE.cardInfo, and a returned refresh action rebuilds the fragment. The static
 * cardstack field is shared with the adapter so each card's button can discard the top card.
 */
package com.sytaria.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.apptakk.http_request.HttpRequest;
import com.apptakk.http_request.HttpRequestTask;
import com.apptakk.http_request.HttpResponse;
import com.sytaria.CardInfo;
import com.sytaria.LoginActivity;
import com.sytaria.MainActivity;
import com.sytaria.MasterIdeaActivity;
import com.sytaria.R;
import com.sytaria.STORAGE;
import com.sytaria.ui.home.HomeFragment;
import com.wenchao.cardstack.CardStack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the CardStack listener only in getInfoJSON, so the swipe callbacks below
 * fire only after a successful reply has been parsed.
 */
public class CardsFragment extends Fragment implements CardStack.CardEventListener {
    View root;

    SwipeCardAdapter swipe_card_adapter;
    /**
     * Static so SwipeCardAdapter can reach the stack from each card's button; it is assigned only
     * when a successful reply is bound, so it holds the most recently bound stack.
     */
    public static CardStack cardstack;
    /**
     * Filled by getInfoJSON in the server's order; discarded, open_idea and the OK button all
     * index into it, so it must be set before any card event.
     */
    private cards[] cards_data;
    /**
     * Captured here and reused by the click handlers and the network callback, which all run after
     * the view exists.
     */
    private Context context;
    private int index;
    ImageView add_idea;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        CardsViewModel cardsViewModel =
                ViewModelProviders.of(this).get(CardsViewModel.class);
        root = inflater.inflate(R.layout.fragment_cards, container, false);
        // The observer does nothing, so the view model's text never reaches this page.
        cardsViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

            }
        });
        // Marks this page as current; the network callback binds cards only while LastPage still
        // reads Cards, so a reply that arrives after it changed is dropped.
        STORAGE.LastPage = "Cards";
        context = getContext();
        ImageView img_arrow = root.findViewById(R.id.img_arrow_home);
        img_arrow.setVisibility(View.VISIBLE);
        img_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-----return to home page--------
                Fragment fr = new HomeFragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Added to the back stack, so Back returns to this page.
                ft.replace(R.id.nav_host_fragment, fr).addToBackStack(null);
                ft.commit();
            }
        });

        ImageView img_refresh = root.findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //-----reload the cards page--------
                Fragment fr = new CardsFragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Not added to the back stack, so the old instance is replaced outright and the
                // new one fetches the cards again.
                ft.replace(R.id.nav_host_fragment, fr);
                ft.commit();
                // These calls act on the outgoing view, re-enabling its OK button and hiding its
                // no-ideas text.
                ImageView img_ok = root.findViewById(R.id.img_ok);
                img_ok.setEnabled(true);
                TextView tv_no = root.findViewById(R.id.tv_no_ideas);
                tv_no.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "Please wait", Toast.LENGTH_SHORT).show();
            }
        });

        add_idea = root.findViewById(R.id.img_add_idea);
        add_idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, MasterIdeaActivity.class);
                // Passes the project key as page, the current user's name as master_name, and the
                // extra new set to new.
                i.putExtra("page",STORAGE.project_for_cards);
                i.putExtra("master_name",MainActivity.name);
                i.putExtra("new","new");
                startActivity(i);
            }
        });
        //------show add idea only for master-----------
        for(int i=0; i< STORAGE.project.size();i++) {
            // Shows the add button when any stored project whose name matches this page's stored
            // project name has master equal to the string true; with no match the button keeps the
            // layout's visibility.
            if (STORAGE.project.get(i).getName().equals(STORAGE.getFromStorage(STORAGE.project_for_cards, context)) && STORAGE.project.get(i).getMaster().equals("true")) {
                add_idea.setVisibility(View.VISIBLE);
            }
        }
        //-----------------------------------------------------------------
        getCardsFromSite();
        ImageView imageCardsLogo = root.findViewById(R.id.imageCardsLogo);
        imageCardsLogo.getLayoutParams().width = STORAGE.LogoSize;
        imageCardsLogo.getLayoutParams().height = STORAGE.LogoSize;
        TextView tv_project = root.findViewById(R.id.tv_project);
        // The project name read from local storage is shown in lower case.
        tv_project.setText(STORAGE.getFromStorage(STORAGE.project_for_cards,context).toLowerCase());

        return root;
            }

    //--------------------get cards from site------------------------------------
    private void getCardsFromSite() {
        // Asks the masters-ideas endpoint for this project's ideas with the session token and an
        // index range from 0 to 999999999999; the handler below receives the reply.
        HttpRequest request =
                new HttpRequest(STORAGE.url_masters_ideas + "?token="+STORAGE.token+"&from=0&to=999999999999&page=" + STORAGE.project_for_cards, "GET");
        HttpRequestTask requestTask = new HttpRequestTask(request,
                new HttpRequest.Handler() {
                                              @Override
                                              public void response(HttpResponse response) {
                                                  JSONObject jObj = null;
                                                  // Any status other than 200 goes to the final
                                                  // branch.
                                                  if (response.code == 200) {
                                                      String error = "";
                                                      try {
                                                          jObj = new JSONObject(response.body);
                                                          // If the body is not JSON, jObj stays null and error
                                                          // stays empty, so neither branch below runs; if only
                                                          // the error key is missing, jObj is set and the
                                                          // token branch is tried.
                                                          error = jObj.getString("error");
                                                      } catch (JSONException e) {
                                                          e.printStackTrace();
                                                      }
                                                      if (error.equals("0")) {
                                                          String body = response.body;
                                                          try {
                                                              if(STORAGE.LastPage.equals("Cards")) {
                                                                  getInfoJSON(body);
                                                              }
                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                          }
                                                      } else if (jObj != null) {
                                                          //--------------------Invalid token------------------------

                                                          try {
                                                              // Update Token carries a fresh token, which is
                                                              // stored and then used by a recursive retry of the
                                                              // same request; Token Error clears the token, and
                                                              // any other message is ignored.
                                                              if (jObj.getString("message").equals("Update Token")) {
                                                                  //---------update token----------
                                                                  STORAGE.token = jObj.getString("token");
                                                                  getCardsFromSite();
                                                              } else if (jObj.getString("message").equals("Token Error")) {
                                                                  //-------go back to login--------------
                                                                  STORAGE.token = "";
                                                                  // Only while this page is shown; after the user left,
                                                                  // the next page's request meets the same answer.
                                                                  if (isAdded()) {
                                                                      Intent i = new Intent(context, LoginActivity.class);
                                                                      startActivity(i);
                                                                      requireActivity().finish();
                                                                  }

                                                              }
                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                          }
                                                      }


                                                  } else if (isAdded()) {
                                                      // Only while this page is shown, as it leaves the page.
                                                      Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();

                                                      try {
                                                          // Waits one second after the toast before switching
                                                          // to the home page.
                                                          Thread.sleep(1000);
                                                      } catch (InterruptedException e) {
                                                          e.printStackTrace();
                                                      }
                                                      Fragment fr = new HomeFragment();
                                                      FragmentManager fm = getFragmentManager();
                                                      FragmentTransaction ft = fm.beginTransaction();
                                                      ft.replace(R.id.nav_host_fragment, fr).addToBackStack(null);
                                                      ft.commit();
                                                  }
                                              }
                                          }
                );
        // Runs the request asynchronously, so onCreateView returns the view before any card
        // exists.
        requestTask.execute();
    }

    //---------------------populate cards------------------------
    private void getInfoJSON(String body) throws JSONException {
        //------------------------get master cards data-----------------
        JSONObject jObj = new JSONObject(body);

        // A non-zero error leaves cards_data, the stack and the OK button untouched.
        if (jObj.getString("error").equals("0")) {
            JSONArray jArray = jObj.getJSONArray("data");
            // One cards object is built per array element; a missing required key throws
            // JSONException to the caller's catch before the stack is set up, so one bad element
            // leaves nothing bound, while image and master_display_name default to empty strings.
            cards_data = new cards[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                // The arguments are positional and must follow the order of the cards constructor.
                cards_data[i] = new cards(
                        jArray.getJSONObject(i).getString("id"),
                        jArray.getJSONObject(i).getString("pair"),
                        jArray.getJSONObject(i).getString("timeframe"),
                        jArray.getJSONObject(i).getString("stoploss"),
                        jArray.getJSONObject(i).getString("takeprofit"),
                        jArray.getJSONObject(i).getString("takeprofit2"),
                        jArray.getJSONObject(i).getString("takeprofit3"),
                        jArray.getJSONObject(i).getString("entry"),
                        jArray.getJSONObject(i).getString("master_name"),
                        jArray.getJSONObject(i).getString("page"),
                        jArray.getJSONObject(i).getString("comment"),
                        jArray.getJSONObject(i).getString("trade_type"),
                        jArray.getJSONObject(i).optString("image",""),
                        jArray.getJSONObject(i).getString("symbol_name"),
                        jArray.getJSONObject(i).getString("timestamp"),
                        jArray.getJSONObject(i).getString("status"),
                        jArray.getJSONObject(i).getString("type"),
                        jArray.getJSONObject(i).optString("master_display_name","")
                );


            }
            // Each card is drawn from item_card and filled by SwipeCardAdapter, and this fragment
            // receives the stack's events.
            cardstack = root.findViewById(R.id.container);

            cardstack.setContentResource(R.layout.item_card);

            cardstack.setStackMargin(18);

            cardstack.setListener(this);

            // The adapter gets the application context from STORAGE rather than this fragment's
            // context.
            swipe_card_adapter = new SwipeCardAdapter(STORAGE.APPCONTEXT, 0, cards_data);

            cardstack.setAdapter(swipe_card_adapter);


            // The stack size is a fraction of the stored screen size: with size_height 2000 and
            // size_width 1080, h = round(978.0) = 978 and w = round(978.48) = 978.
            int h = (int) Math.round(STORAGE.size_height * 0.489);
            int w = (int) Math.round(STORAGE.size_width * 0.906);
            cardstack.getLayoutParams().height = h;
            cardstack.getLayoutParams().width = w;
            // An empty array shows the no-ideas text at once, since no discard event will ever
            // reach the last-card check in discarded.
            if (cards_data.length == 0) {
                TextView tv_no = root.findViewById(R.id.tv_no_ideas);
                tv_no.setVisibility(View.VISIBLE);
            }
            ImageView img_ok = root.findViewById(R.id.img_ok);

            img_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // discard only while cards remain
                    if(cardstack.getCurrIndex()<cards_data.length) {
                        cardstack.discardTop(1);
                    }

                }

            });
        }


    }

    /**
     * Each swipe callback returns true whatever the position or distance.
     */
    @Override
    public boolean swipeStart(int position, float distanceX) {
        return true;
    }

    @Override
    public boolean swipeContinue(int position, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean swipeEnd(int position, float distanceX) {
        return true;
    }

    @Override
    public void discarded(int mIndex, int direction) {
        // mIndex is treated as one past the discarded card: with three cards, discarding the last
        // gives mIndex 3 and index 2, which equals length - 1 and shows the no-ideas text.
        int index = mIndex - 1;

        // open the idea when discarded in direction 1 or 3
        if (direction ==  1 || direction ==  3){
            open_idea(index);
        }
        if(index == cards_data.length - 1){
            TextView tv_no = root.findViewById(R.id.tv_no_ideas);
            tv_no.setVisibility(View.VISIBLE);

        }

    }
//-----------------incase card open using swipe-----------------
    private void open_idea(int in) {
        // The card is passed through STORAGE.cardInfo instead of intent extras, so it is set
        // before the activity starts; request code 1 brings the result back to onActivityResult.
        Intent i = new Intent(context, CardInfo.class);
        STORAGE.cardInfo = cards_data[in];
        startActivityForResult(i,1);
    }

    @Override
    public void topCardTapped() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent ends here, and any action other than refresh is ignored.
        if (data == null) {
            return;
        }
        if (data.getStringExtra("action").equals("refresh")) {
            // Rebuilds the page without a back-stack entry, so the cards are fetched again.
            Fragment fr = new CardsFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.nav_host_fragment, fr);
            fragmentTransaction.commit();

        }
    }

}
