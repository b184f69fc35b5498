/*
 * Lists the drink cards for topping up, one IncreaseView per person, after sorting them with
 * DrinkCard.OrderPersonsFromList. The list comes from local storage when the bluetooth manager
 * says this device keeps the data, and otherwise from the connected server's backup. The two
 * callbacks swap list_of_persons and rebuild the adapter when the server list arrives or the
 * connection drops.
 */
package be.lorvato.kljm_kdrankkaarten;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import be.lorvato.kljm_kdrankkaarten.CustomActivity.DrinkCardListShownActivity;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.Increase.IncreaseView;

import java.util.ArrayList;

/**
 * ADministratievere taak voor leiding: personen opladen
 */
public class Opladen extends DrinkCardListShownActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opladen);

        // Decides the data source once at creation; later switches happen only through the two
        // callbacks below.
        if (Drankkaarten.bluetooth_manager.AppShouldSafeData()) {
            list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        } else {
            GotListOfDrinkcardsFromServer();
        }
        UpdateLijstPersonen();

        SetStateBar();
    }

    public void NaarDrankkaarten(View button) {
        finish();
    }

    //Past de lijst met personen aan
    private void UpdateLijstPersonen() {
        // Sorting happens before every adapter rebuild, so each source is shown in the same order.
        DrinkCard.OrderPersonsFromList(list_of_persons);
        LinearLayoutManager verticalLinearLayoutManager = new LinearLayoutManager(this);
        verticalLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ((RecyclerView)findViewById(R.id.dk_personen)).setLayoutManager(verticalLinearLayoutManager);
        ((RecyclerView)findViewById(R.id.dk_personen)).setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(new IncreaseView(Opladen.this)){};
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((DrinkCardViewItem)holder.itemView).UpdateForItem(list_of_persons.get(position), position);
                // Each bind registers the view with the card now shown in it, so a recycled view
                // is re-linked to its new card.
                list_of_persons.get(position).SetView((DrinkCardViewItem) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return list_of_persons.size();
            }
        });
    }

    @Override
    public void GotListOfDrinkcardsFromServer() {
        list_of_persons = new ArrayList<>();
        // The new ArrayList is replaced at once; list_of_persons then refers to the server
        // backup's own list.
        list_of_persons = Drankkaarten.bluetooth_manager.connected_server.backup.drinkcards;
        UpdateLijstPersonen();
    }

    @Override
    public void ConnectionToServerBroken() {
        // When the server is lost, the screen falls back to the locally stored cards.
        list_of_persons = DrinkCard.GetListOfDrinkCards(this);
        UpdateLijstPersonen();
    }
}
