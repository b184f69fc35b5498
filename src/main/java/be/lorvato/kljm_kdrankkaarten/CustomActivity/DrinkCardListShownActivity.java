package be.lorvato.kljm_kdrankkaarten.CustomActivity;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;

/*
* An abstract activity class for activities that show a list of drinkcards
* */
public abstract class DrinkCardListShownActivity extends DrinkCardAndBluetoothActivity {

    public void GotSaldoRepresentation(boolean saldo_as_number){
        // Spread the new saldo representation to all the drinkcards currently being used in this activity
        for(DrinkCard d : list_of_persons){
            d.GotSaldoRepresentation(saldo_as_number);
        }
    }

    public void ServerSendedABudgetUpdate(String name, long new_budget){
        // Only the in-memory card and its view change here; nothing is saved or logged.
        DrinkCard d = GetDrankkaartForPerson(name);
        if(d != null){ // The person may have been deleted
            // update the budget
            d.ChangeBudget(new_budget);
        }
    }

    public void NameOfPersonChanged(String oldname, String newname){
        DrinkCard d = GetDrankkaartForPerson(oldname);
        if(d != null){ // The person may have been deleted
            // Change the name
            d.ChangeName(newname);
        }
    }


}
