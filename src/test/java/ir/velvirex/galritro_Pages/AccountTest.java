package ir.velvirex.galritro_Pages;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.velvirex.AppTest;
import ir.velvirex.R;
import ir.velvirex.galritro_Operations.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    @Test
    public void explore() throws Exception {
        signIn(USER, PASSWORD);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Home.tabWidget.getChildTabViewAt(4).performClick();
        Account account = (Account) home.getSupportFragmentManager().findFragmentByTag(Operations.Account);
        waitUntil(() -> texts(account.getView()).contains("سارا"));
        System.out.println("TEXTS " + texts(account.getView()));
        idle(3000);
        System.out.println("PLAYERS " + server.playerIds(USER));
    }
}
