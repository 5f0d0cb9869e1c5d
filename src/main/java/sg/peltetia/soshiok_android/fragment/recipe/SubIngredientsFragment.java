/*
 * Builds the ingredient screen for one recipe. onCreate restores the recipe after re-creation, and
 * onCreateView reports a tracking event through NetRating before inflating the layout. findViews
 * then drops every ingredient whose amount is null and hands the rest to IngredientsAdapter. The
 * adapter indexes that same filtered list. It turns each amount that starts with "**" into a bold
 * header row, and each other amount into a row whose checkbox flips the ingredient's checked flag.
 * The checked state is stored on the MIngredient objects themselves, so it survives a row being
 * rebuilt while the list is on screen.
 */
package sg.peltetia.soshiok_android.fragment.recipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ATParams;

import java.util.ArrayList;
import java.util.List;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.model.MIngredient;
import sg.peltetia.soshiok_android.model.MRecipe;
import sg.peltetia.soshiok_android.networking.ATTagging;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.utility.FontUtility;

/**
 * Shows the recipe's ingredients, with group headers, as a checkable list. onCreateView reads
 * recipe, so this fragment must be built with the MRecipe constructor; a framework re-creation
 * restores recipe from the saved state.
 */
@SuppressLint("ValidFragment")
public class SubIngredientsFragment extends BaseFragment {
    /**
     * Set by the MRecipe constructor, or restored in onCreate from the "recipe" key that
     * onSaveInstanceState writes.
     */
    private MRecipe recipe;
    private ListView lvIngredients;
    /**
     * The constructor gives an empty list, but findViews replaces it with recipe.getIngredients()
     * before the adapter is built.
     */
    private List<MIngredient> ingredients;
    /**
     * Holds the ingredients with a non-null amount, in their original order. It is both the
     * adapter's backing list and the list getView indexes, so positions agree.
     */
    private List<MIngredient> refinedIngredients;
    private IngredientsAdapter adapter;

    public SubIngredientsFragment() {
    }

    @SuppressLint("ValidFragment")
    public SubIngredientsFragment(MRecipe recipe) {
        this.recipe = recipe;
        this.ingredients = new ArrayList<MIngredient>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with MRecipe keeps its recipe. Only a re-creation through the
        // no-argument constructor leaves recipe null and needs the saved copy.
        if (savedInstanceState != null && recipe == null) {
            recipe = (MRecipe) savedInstanceState.getSerializable("recipe");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable only accepts a Serializable value, so MRecipe has to be Serializable for
        // this save and the later restore to work.
        outState.putSerializable("recipe", recipe);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // recipe.getTitle() is the first use of recipe, so a fragment with no recipe throws here.
        NetRating.trackingEvent("Enter Recipe_Ingredient_View "
                + recipe.getTitle(), mContext);
        View v = inflater.inflate(R.layout.recipe_subsection_ingredients, container,
                false);
        findViews(v);
        return v;
    }

    private void findViews(View v) {
        lvIngredients = (ListView) v.findViewById(R.id.lvIngredients);
        ingredients = this.recipe.getIngredients();
        refinedIngredients = new ArrayList<MIngredient>();
        // Null amounts are removed because getView calls getAmount().length() on every row. For
        // example, the amounts "200g", null and "**Sauce" become two rows: an ingredient row
        // "200g" and a header "Sauce".
        for (MIngredient temp : ingredients) {
            if (temp.getAmount() != null) {
                refinedIngredients.add(temp);
            }
        }
        adapter = new IngredientsAdapter(this.mContext,
                R.layout.recipe_ingredients_row,
                refinedIngredients);
        lvIngredients.setAdapter(adapter);
    }

    public static class IngredientsHolder {
        public TextView tvAmount;
        public CheckBox cbOK;
        public TextView tvGroupName;
    }

    public class IngredientsAdapter extends ArrayAdapter<MIngredient> {

        private IngredientsHolder holder;
        private Context ctx;

        public IngredientsAdapter(Context context, int resource,
                List<MIngredient> objects) {
            super(context, resource, objects);
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reads refinedIngredients directly. This is the list passed to super, so getCount and
            // position always refer to the same list.
            final MIngredient ingredient = refinedIngredients.get(position);
            // convertView is overwritten in both branches below, so every call inflates a new row
            // of the kind this ingredient needs.
            this.holder = new IngredientsHolder();

            // Amounts starting with "**" are group headers rather than ingredients
            if (ingredient.getAmount().length() >= 2 && ingredient.getAmount().substring(0, 2).equals("**")) {
                // Header rows fill only tvGroupName, so tvAmount and cbOK stay null for them.
                v = LayoutInflater.from(this.ctx).inflate(
                        R.layout.recipe_ingredients_group_row,
                        parent, false);
                holder.tvGroupName = (TextView) v
                        .findViewById(R.id.ingredientsGroup);
            } else {
                v = LayoutInflater.from(ctx).inflate(
                        R.layout.recipe_ingredients_row,
                        parent, false);
                this.holder = new IngredientsHolder();
                holder.tvAmount = (TextView) v.findViewById(R.id.tvAmount);

                holder.cbOK = (CheckBox) v
                        .findViewById(R.id.checkDone);
                holder.cbOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ATTagging
                        .tagClicks(
                                mContext,
                                "ingredient button is clicked",
                                "19"
                                        ,
                                "", ATParams.clicType.navigation);

                        // A click flips the CheckBox's own state, and this line flips the model
                        // flag to match. When the row is next built, getView reads the flag back
                        // into the box.
                        ingredient.setChecked(!ingredient.isChecked());
                    }
                });
            }

            // Nothing in this adapter reads the tag back.
            v.setTag(this.holder);

            // The length check keeps substring(0, 2) from throwing on a one-character amount. Such
            // an amount falls through to an ordinary ingredient row.
            if (ingredient.getAmount().length() >= 2 && ingredient.getAmount().substring(0, 2).equals("**")) {
                if (holder.tvGroupName == null) {
                    Log.d("INFREDIENTS", "IS NULL");
                }
                // substring(2) strips the marker, so "**For the sauce" shows "For the sauce". A
                // bare "**" shows an empty header.
                holder.tvGroupName.setText(ingredient.getAmount().substring(2));

                holder.tvGroupName.setTypeface(FontUtility.get(getActivity(),
                        "Roboto-Bold.ttf"));

            } else {
                holder.tvAmount.setText(ingredient.getAmount());
                // Because rows are rebuilt on every call, the box is always restored from the
                // model flag.
                holder.cbOK.setChecked(ingredient.isChecked());
                holder.tvAmount.setTypeface(FontUtility.get(getActivity(),
                        "Roboto-Regular.ttf"));
            }

            return v;
        }
    }
}
