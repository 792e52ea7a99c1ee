package es.syberex.allocy.core.Fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import es.syberex.allocy.R;
import es.syberex.allocy.core.Utils.HelperTools;

/**
 * Base for fragments whose toolbar is a contextual action mode. Subclasses supply the view and the
 * item handling, and must call setToolbar before starting the mode, because the callback reads
 * both stored ids.
 */
public abstract class AbsFragmentToolbar extends Fragment {

    private Integer toolbarLayout; //recibido desde Fragment de cada Fragment donde definimos el menu
    private Integer toolbarTittle; //recibido desde Fragment de cada Fragment donde definimos el título del toolbar

    //ciclo de vida del Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // establecemos el recurso que definimos como layout del view del Fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanseState) {
        return provideYourFragmentView(inflater, parent, savedInstanseState);
    }

    // recibimos el recurso que conformara el view del Fragment desde las subclases
    public abstract View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanseState);


    /**
     * Both are resource ids: a menu resource and a string used as the title. A null menuLayout
     * throws NullPointerException when it is unboxed for inflation.
     */
    public void setToolbar(Integer menuLayout, Integer tittle) {
        this.toolbarTittle = tittle;
        this.toolbarLayout = menuLayout;
    }



    class ActionBarCallBack implements ActionMode.Callback {


        /**
         * While true, item clicks reach clickToolbarIcon and closing the mode pops the navigation
         * back stack. dismissBackStack turns both off, so the mode can close without navigating
         * back.
         */
        Boolean backStack = true;

        public void dismissBackStack(){
            backStack = false;
        }
        // called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {


            mode.getMenuInflater().inflate(toolbarLayout, menu);

            for (int i=0; i < menu.size();i++){
                // mutate to isolate the changes to just this item
                Drawable drawable = menu.getItem(i).getIcon();
                if(drawable != null) {
                    drawable.mutate();
                    // SRC_ATOP paints white only where the icon has pixels, so its shape stays
                    // intact.
                    drawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white),
                            PorterDuff.Mode.SRC_ATOP);
                }

            }

            // Returning true lets the action mode start. Returning false would cancel it.
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(toolbarTittle); // salta al recurso strings definido como título en cada Fragment
            // The title is set on every prepare. Returning false reports that the menu itself was
            // not changed.
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            if(backStack) {
                clickToolbarIcon(item); //método en la interfaz que definimos en cada Fragment
            }


            // The click is reported as not handled.
            return false;

        }


        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            HelperTools.showInfo("onDestroy Toolbar backStack " + backStack, AbsFragmentToolbar.class);

            // Closing the contextual bar also leaves the screen, unless dismissBackStack was
            // called first.
            if(backStack) {
                // If there is no activity, no fragment with R.id.nav_host_fragment, or that
                // fragment is not a NavHostFragment, the exception is only logged and nothing is
                // popped.
                try {
                    NavHostFragment navHostFragment = (NavHostFragment)
                            AbsFragmentToolbar.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                    NavController navController = navHostFragment.getNavController();
                    navController.popBackStack();
                } catch (Exception e) {
                    HelperTools.showInfo("eeror " + e, AbsFragmentToolbar.class);
                }

            }


        }
    }



    // abstract method to define Toolbar clicks in each childe
    public abstract MenuItem clickToolbarIcon(MenuItem item);




}
