/*
 * Right-hand filter panel for the foodie wheel, with three seek bars for distance, price and
 * minimum rating. Each change is written straight to the FoodieWheelFragment found under the tag
 * "Foodie Wheel" and echoed as a label. On creation the bars are set from the wheel's current
 * values. setProgress calls back into onProgressChanged when the value differs, so the labels fill
 * in the same way a drag would. Location and rating pass to the wheel as strings and price as an
 * int.
 */
package sg.peltetia.soshiok_android.fragment.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.foodiewheel.FoodieWheelFragment;
import sg.peltetia.soshiok_android.networking.NetRating;

public class RightMenuFilterWheelFragment  extends BaseFragment implements OnSeekBarChangeListener{
    
    private SeekBar skLocationRange;
    private SeekBar skPriceRange;
    private SeekBar skRatingRange;
    
    private TextView tvLocationRange;
    private TextView tvPriceRange;
    private TextView tvRatingRange;
    
    /**
     * Every seek bar change writes here, so it must be found before any progress is set.
     */
    private FoodieWheelFragment foodieWheelFragment;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        NetRating.trackingEvent("Enter Foodie_Filter_View", mContext);
        View view = inflater.inflate(R.layout.filter_wheel_fragment, null);
        findView(view);
        return view;
    }
    
    private void findView(View view){
        skLocationRange = (SeekBar) view.findViewById(R.id.skLocationRange);
        skPriceRange = (SeekBar) view.findViewById(R.id.skPriceRange);
        skRatingRange = (SeekBar) view.findViewById(R.id.skRatingRange);
        
        tvLocationRange = (TextView) view.findViewById(R.id.tvLocationRange);
        tvPriceRange = (TextView) view.findViewById(R.id.tvPriceRange);
        tvRatingRange = (TextView) view.findViewById(R.id.tvRatingRange);
        
        skLocationRange.setOnSeekBarChangeListener(this);
        skPriceRange.setOnSeekBarChangeListener(this);
        skRatingRange.setOnSeekBarChangeListener(this);
        
        // The lookup comes after the listeners are registered but before setProgress. setProgress
        // calls back into onProgressChanged, which writes to this field.
        foodieWheelFragment = (FoodieWheelFragment)getActivity().getSupportFragmentManager()
                .findFragmentByTag("Foodie Wheel");
        // The menu is made anew each time the wheel's view is, so the bars start from the filter
        // the wheel still holds.
        skLocationRange.setProgress(Integer.parseInt(foodieWheelFragment.getLocationRange()));
        skPriceRange.setProgress(foodieWheelFragment.getPriceRange());
        skRatingRange.setProgress(Integer.parseInt(foodieWheelFragment.getRatingMin()));
    }

    /**
     * fromUser is ignored, so progress set in code is written back to the wheel just as a drag
     * would be.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if(seekBar == skLocationRange){
            // Stored as a string. Progress 0 clears the label and 5 shows "<5km".
            foodieWheelFragment.setLocationRange(progress+"");

            if(progress == 0){
                tvLocationRange.setText("");
            }else{
                tvLocationRange.setText("<"+progress+"km");
            }
            
        }else if(seekBar == skPriceRange){
            // Progress 3 shows "$30 and below", 10 or more shows "More than $100", and 0 clears
            // the label. The raw progress is passed on after the label is set.
            if(progress == 0){
                tvPriceRange.setText("");
            }else if(progress<10){
                tvPriceRange.setText("$"+progress+"0 and below");
                
            }else{
                tvPriceRange.setText("More than $100");
            }
            foodieWheelFragment.setPriceRange(progress);
            
        }else if(seekBar == skRatingRange){
            // Progress 1 shows ">1 star", 4 shows ">4 stars", and 0 clears the label.
            foodieWheelFragment.setRatingMin(progress+"");
            if(progress == 0){
                tvRatingRange.setText("");
            }else if(progress==1){
                tvRatingRange.setText(">1 star");
            }else{
                tvRatingRange.setText(">"+progress+" stars");
            }
            
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }
}
