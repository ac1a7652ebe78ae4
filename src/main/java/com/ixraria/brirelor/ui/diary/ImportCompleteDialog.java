package com.ixraria.brirelor.ui.diary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that displays imports complete information.
 *
 */
public class ImportCompleteDialog extends DialogFragment 
{
	private List<Model> list;
	/**
	 * Must be called before the dialog is shown, because onCreateDialog reads the list. A copy goes
	 * into the arguments for a dialog the fragment manager recreates. Returns this for chaining.
	 */
	public ImportCompleteDialog setResult(List<Model> result)
	{
		this.list = result;
		Bundle args = new Bundle();
		args.putSerializable("list", new ArrayList<Model>(result));
		setArguments(args);
		return this;
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(getString(R.string.import_complete_dialog_text));
        View view = inflater.inflate(R.layout.import_dialog, null);

        ViewGroup scrollContent = (ViewGroup)view.findViewById(R.id.scrollContent);
        if (list == null)
            list = (List<Model>) getArguments().getSerializable("list");

	// An empty result shows one row saying there are no external connections. That row is added to
	// the list itself, so the list must accept add.
	if(list.size() == 0)
	{			
		Model model = new Model();
        model.put("location",getResources().getString(R.string.No_external_connections));
		model.put("locationData","");
		model.put("locationDataUnit","");
		list.add(model);
	}


        for (Model item : list)
        {
            View rowView = inflater.inflate(R.layout.import_dialog_item,
                    scrollContent, false);
            if(rowView != null)
            {
                TextView locationText = (TextView) rowView.findViewById(R.id.locationText);
                TextView locationDataText = (TextView) rowView.findViewById(R.id.locationDataText);
                TextView locationDataUnitText = (TextView) rowView.findViewById(R.id.locationDataUnitText);

                locationText.setText(item.getString("location"));
                locationDataText.setText(item.getString("locationData"));
                String locationDataUnit = item.getString("locationDataUnit");
                // locationDataUnit is optional. When it is null, the row keeps the layout's own
                // text.
                if(locationDataUnit != null)
                    locationDataUnitText.setText(locationDataUnit);
                scrollContent.addView(rowView);
            }
        }
        
        builder.setView(view);

        // Add action buttons
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do nothing, close dialog
            }
        });      
        return builder.create();
    }
}
