package br.com.telvovik.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.telvovik.R;

/**
 * Diálogo de alerta padrão do TelvoVik.
 * @see AlertDialog 
 */
public class TelvoVikAlertDialog extends AlertDialog {

    /**
     * Construtor do Diálogo.
     * @param context
     */
	public TelvoVikAlertDialog(Context context) {
		super(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources res = getContext().getResources();
        int colorRed = res.getColor(R.color.telvovik_red);

        // Cor vermelha para o Título
        int titleId = res.getIdentifier("alertTitle", "id", "android");
        // getIdentifier returns 0 when the framework has no view of that name, so findViewById can
        // return null. The title and the divider are each recolored only when found.
        View title = findViewById(titleId );
        if(title != null){
        	TextView titleView = (TextView) title;
        	titleView.setTextColor(colorRed);
        }
        
        // Cor vermelha para a Barra que divide o Título com o resto da tela.
        int dividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = findViewById(dividerId);
        if(titleDivider != null){
        	titleDivider.setBackgroundColor(colorRed);
        }
	}
}
