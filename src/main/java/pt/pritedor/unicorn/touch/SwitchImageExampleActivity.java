/*
 * Shows one zoomable image and swaps it for the next drawable in a fixed list on each click,
 * wrapping back to the first after the last. The field index always holds the position of the
 * image to show next, not the one on screen.
 */
package pt.pritedor.unicorn.touch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import pt.pritedor.unicorn.R;

/*
 *    切换放大的图片
 *
 */
public class SwitchImageExampleActivity  extends Activity{
	private TouchImageView image;
    /**
     * Drawable ids shown in turn; an id may repeat, and the cycle length is simply the array
     * length.
     */
    private static int[] images = {
            R.drawable.atento, R.drawable.atentologo, R.drawable.atento, R.drawable.atento,
    };
    
    
    int index;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_image_example);
        
        
        image = (TouchImageView) findViewById(R.id.img);
        index = 0;
        // The first call shows images[0] and advances index to 1, so the first click shows the
        // second entry.
        setCurrentImage();

        // allow a touch event to set the next image
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentImage();
            }
        });

    }

    private void setCurrentImage() {
        image.setImageResource(images[index]);
        // The increment happens before the modulo, so with 4 entries index 3 becomes 4 % 4 = 0 and
        // the cycle restarts.
        index = ++index % images.length;
    }

}
