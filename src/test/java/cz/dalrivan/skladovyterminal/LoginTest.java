package cz.dalrivan.skladovyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dalrivan.skladovyterminal.base.MainMenuActivity;

import org.junit.Test;

public class LoginTest extends ServerTestBase {
    @Test
    public void rightPasswordOpensTheMenuWithTheUsersModules() throws Exception {
        MainMenuActivity menu = login("dobr", "dobr");
        TableLayout table = (TableLayout) menu.findViewById(R.id.tableForButtons);
        int buttons = 0;
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow)
                for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
                    if (((TableRow) table.getChildAt(i)).getChildAt(j) instanceof Button) buttons++;
        assertEquals(12, buttons);
        assertTrue(menu.getSupportActionBar().getSubtitle().length() > 0);
    }
}
