/*
 * Start screen: a RecyclerView grid, laid out by ColumnGridLayoutManager, with one text cell for
 * each entry of SCREENS. Tapping a cell starts that activity class. The adapter binds each cell
 * from SCREENS by its position, so the array alone sets both how many cells there are and their
 * order.
 */
package com.MC.Br.un.in.ho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: lists the player screens by name in a grid and opens the one tapped.
 */
public class LauncherActivity extends Activity {
    /**
     * Cells appear in this order. A screen added here also needs a string resource named after its
     * simple class name, which supplies its label.
     */
    static final Class<?>[] SCREENS = {
            AudioplayerActivity.class,
            Audioplayer_1586361412_0b86f290a0.class,
            Audioplayer_1586361536_9db9d7cedc.class,
            Audioplayer_1586361805_82752f937b.class,
            Audioplayer_1586362213_38bb3aba67.class,
            Audioplayer_1586362587_d79a6624be.class,
            Audioplayer_1586363078_ea8692867c.class,
            Audioplayer_1586366019_c275f03249.class,
            Audioplayer_1586366600_900169dc7d.class,
    };
    static final int DEFAULT_COLUMN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView screens = new RecyclerView(this);
        screens.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMN_COUNT));
        screens.setAdapter(new ScreenAdapter());
        setContentView(screens);
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView name = new TextView(parent.getContext());
            name.setPadding(32, 48, 32, 48);
            name.setTextSize(18);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(name) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Class<?> screen = SCREENS[position];
            TextView name = (TextView) holder.itemView;
            // The label is looked up by name at run time; for example, SCREENS[0] uses the string
            // resource named AudioplayerActivity.
            name.setText(getResources().getIdentifier(screen.getSimpleName(), "string", getPackageName()));
            name.setOnClickListener(view -> startActivity(new Intent(LauncherActivity.this, screen)));
        }

        @Override
        public int getItemCount() {
            return SCREENS.length;
        }
    }
}
