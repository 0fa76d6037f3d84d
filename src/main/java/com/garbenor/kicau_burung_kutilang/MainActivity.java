/*
 * Builds the start screen's grid from the main_cells string array, one cell per label. open maps a
 * cell's position to its screen: the first two cells start the two player activities, and every
 * later one runs the store intent.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid with a cell for each audio player and one for the store page.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new CellAdapter());
    }

    void open(int position) {
        // Positions are tied to the order of main_cells: 0 and 1 have to stay the player labels,
        // and anything after them opens the store.
        if (position == 0)
            startActivity(new Intent(this, Audioplayer_1588691089_42db1a78df.class));
        else if (position == 1)
            startActivity(new Intent(this, Audioplayer_1588691192_2daff21112.class));
        else
            new Googleplay_1588691533_3614ad1752().runIntent(this);
    }

    final class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] labels = getResources().getStringArray(R.array.main_cells);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.main_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(labels[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so it matches the holder's current place in the adapter.
                    open(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }
    }
}
