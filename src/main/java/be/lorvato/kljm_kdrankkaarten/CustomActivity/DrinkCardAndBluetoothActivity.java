package be.lorvato.kljm_kdrankkaarten.CustomActivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import be.lorvato.kljm_kdrankkaarten.Bluetooth.BluetoothManager;
import be.lorvato.kljm_kdrankkaarten.Drankkaarten;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.StateBar.StateBar;

import java.util.ArrayList;
import java.util.Map;

/*
* An abstract activity class that all activities that can connect to bluetooth or show drinkcards should extend
* */
public abstract class DrinkCardAndBluetoothActivity extends CustomActivity {
    /**
     * Null until SetStateBar runs; the Bluetooth callbacks below use it without a null check.
     */
    public StateBar state_bar;                                  // The state bar at the top of the screen

    /**
     * Null until a subclass fills it. GetDrankkaartForPerson iterates it, and DrinkCard saves this
     * list after a Bluetooth change, so it must hold the very DrinkCard objects being changed.
     */
    public ArrayList<DrinkCard> list_of_persons = null;         // A list of all the current DrinkCard's

    /*
    * You have to call SetStateBar in the oncreate after setcontentview has been called
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // One manager is shared by all activities and is created by the first one. Each later
        // activity only re-points current_activity, so callbacks reach the most recently created
        // activity.
        if(Drankkaarten.bluetooth_manager == null) {     // The bluetooth manager will be initialized here if not yet initialized

            Drankkaarten.bluetooth_manager = new BluetoothManager(this);
        }
        Drankkaarten.bluetooth_manager.current_activity = this;   // Set the current activity to this one
    }


    /*
    * Call this method after setcontentview has been called in on create
    * */
    public void SetStateBar(){
        state_bar = new StateBar(this);
        state_bar.UpdateItems();
        // Laid over the content already set, so setContentView must come first; the height comes
        // from StateBar.GetHeight.
        addContentView(state_bar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,StateBar.GetHeight(this)));
    }

    public void BluetoothStateChanged(int newstate){          //Changes the icon of bluetooth in the state bar

        state_bar.bluetooth_item.ChangeIcon(newstate);

    }

    public void BluetoothLogDownloading(boolean is_downloading){
        //Used by the bluetoothmanager to notify the state_bar
        state_bar.download_item.setVisibility(is_downloading ? View.VISIBLE : View.INVISIBLE);
        if(is_downloading){
            // Each new download starts the bar at 0.
            state_bar.download_item.SetProgress(0);

        }
    }

    /*
    * Returns the drankkaart object with given persoon name, if the user is currently using one
    * */
    public DrinkCard GetDrankkaartForPerson(String naam_persoon){
        // The name match is exact and case-sensitive. The first match is returned, and null is
        // returned when no card has that name.
        for(DrinkCard d : list_of_persons){
            if(d.name.equals(naam_persoon)){
                return d;
            }
        }
        return null;
    }


    public void RecoveredFromBackup(){

        // Called by the bluetooth manager (that is linked to this activity)
        // if we received a backup, and thus have recreate this activity
        recreate();
    }

    /*
    * Returns a logboek item and changes the budget of the user if successful
    *
    * Returns null if unsuccessful
    * If unsuccessful, a logboekitem will not have been made and no data changed
    * */
    public LogboekItem UpdateBudgetCommandReceived(String name_person, long budget_change, Map<Long, Long> amount_of_each_drink, long new_budget, String safe_id_logboek, String pas_admin){
        DrinkCard d = GetDrankkaartForPerson(name_person);

        if(d == null){// -server could have send an invalid name
            return null;
        }
        else{
            // The sign picks the path. A change of 0 goes to the increase path and so still needs
            // a valid admin pass. The decrease path gets the positive amount.
            if(budget_change < 0){ // If we want to decrease the budget
                return d.DecreaseBudgetByBluetoothClient(-budget_change,amount_of_each_drink,new_budget,safe_id_logboek);
            }
            else{ // If we want to increase the budget
                return d.IncreaseBudgetByBluetoothClient(budget_change,new_budget,safe_id_logboek,pas_admin);
            }
        }
    }

    public void NumberOfConnectionsChanged(int newnumber){
        state_bar.bluetooth_item.UpdateNumber(newnumber);
    }

    /**
     * Default no-op hooks called by the Bluetooth manager; subclasses that show cards override
     * them.
     */
    public void NameOfPersonChanged(String oldname,String newname){
        // by default, do not do anything
    }

    public void ConnectionToServerBroken(){
        // by default dont do anything
    }
    public void GotListOfDrinkcardsFromServer(){
        // by default dont do anything
    }

    public void GotSaldoRepresentation(boolean saldo_as_number){
        // by default dont do anything
    }

    public void ServerSendedABudgetUpdate(String name, long new_budget){
        // by default dont do anything
    }
}
