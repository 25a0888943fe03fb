package br.com.telvovik.runnable;

import android.os.Handler;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Animador do Botão DragDrop, reduzindo a margem esquerda aos poucos.
 */
public class DragDropButtonRunnable implements Runnable {

	private Button btnDragDrop;
	private float marginLeft;
	private float marginRemove;
	
	/**
	 * Construtor.
	 * @param view Botão DragDrop
	 * @param marginLeft Margem da esquerda (Em pixels)
	 * @param marginRemove Quantidade de decrescimento pra formar uma animação.
	 */
	public DragDropButtonRunnable(Button view, float marginLeft, float marginRemove){
		this.btnDragDrop = view;
		this.marginLeft = marginLeft;
		this.marginRemove = marginRemove;
	}
	
	@Override
	public void run() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnDragDrop
				.getLayoutParams();
		// Each run moves the button left by marginRemove and posts a fresh runnable 5 ms later
		// until the margin reaches 0. A marginRemove of 0 or less never ends the chain.
		marginLeft -= marginRemove;
		if (marginLeft > 0) {
			DragDropButtonRunnable runnable = new DragDropButtonRunnable(btnDragDrop, marginLeft, marginRemove);
			// new Handler() binds to the calling thread's looper, so run must execute on a looper
			// thread.
			new Handler().postDelayed(runnable, 5);
			params.leftMargin = (int) marginLeft;
		} else {
			params.leftMargin = 0;
		}
		btnDragDrop.setLayoutParams(params);
	}
}
