/*
 * Joins several child adapters into one list, with an optional title header row in front of each
 * non-empty section. Every position-based method walks the sections in order, skips empty ones,
 * and subtracts each section's size (plus one for its header) until the position falls inside a
 * section. The position is then made local and handed to that section's adapter. View types are
 * remapped so child types never clash with the header type. A data-set observer registered here is
 * passed on to every child adapter, including ones added later, so changes in a child refresh the
 * combined list.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeAdapter extends BaseAdapter {
    /**
     * Header rows always use type 0; child types start at 1.
     */
    private static int headerViewType = 0;
    protected List<AdapterSection> sections = new ArrayList<AdapterSection>();
    /**
     * Only the most recently registered observer is kept for sections added later.
     */
    private DataSetObserver observer;
    /**
     * When true, every child is assumed to use the same view types as the first section, so their
     * types are not offset per section.
     */
    private boolean sharedViewTypes;
    private Context context;

    public CompositeAdapter(Context context, boolean sharedViewTypes) {
        this.context = context;
        this.sharedViewTypes = sharedViewTypes;
    }

    public Context getContext() {
        return context;
    }

    public CompositeAdapter(Context context) {
        this(context, false);
    }

    public void addSection(AdapterSection section) {
        sections.add(section);
        if (observer != null) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the header type. Example: children with 2 and 3 types give 1 + 2 + 3 = 6
        // when not shared, or 1 + 2 = 3 when shared.
        int count = 1;
        if (sharedViewTypes) {
            if (sections.size() > 0) {
                count += sections.get(0).adapter.getViewTypeCount();
            }
        } else {
            for (AdapterSection section : sections) {
                count += section.adapter.getViewTypeCount();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Offset added to the current child's own type. Unshared, the first child's types become
        // 1..2 and the next child's become 3..5 in the 2-and-3 example.
        int adapterViewType = CompositeAdapter.headerViewType + 1;
        for (AdapterSection section : sections) {
            int sectionSize = section.adapter.getCount();
            if (sectionSize != 0) {
                if (position == 0 && section.hasHeader) {
                    return CompositeAdapter.headerViewType;
                }
                if (section.hasHeader) {
                    sectionSize += 1;
                }
                if (position < sectionSize) {
                    if (section.hasHeader) {
                        position -= 1;
                    }
                    return adapterViewType + section.adapter.getItemViewType(position);
                }
                // Example: section A with a header and 3 items spans rows 0..3, so position 4
                // becomes 0 and is looked up in the next section.
                position -= sectionSize;
            }
            // The offset grows even for empty sections so each child's type range stays fixed
            // whatever the current item counts are.
            if (!sharedViewTypes) {
                adapterViewType += section.adapter.getViewTypeCount();
            }
        }
        // Returned only for a position past the end; it differs from the header type, so isEnabled
        // would treat such a position as enabled.
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; every child row can.
        return this.getItemViewType(position) != CompositeAdapter.headerViewType;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (AdapterSection section : sections) {
            int sectionSize = section.adapter.getCount();
            // An empty section adds nothing, not even its header, so section titles appear only
            // over content.
            if (sectionSize != 0 && section.hasHeader) {
                sectionSize += 1;
            }
            total += sectionSize;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (AdapterSection section : sections) {
            int sectionSize = section.adapter.getCount();
            if (sectionSize != 0) {
                if (position == 0 && section.hasHeader) {
                    // A header position returns the AdapterSection itself, not an item from a
                    // child.
                    return section;
                }
                if (section.hasHeader) {
                    sectionSize += 1;
                }
                if (position < sectionSize) {
                    if (section.hasHeader) {
                        position -= 1;
                    }
                    return section.adapter.getItem(position);
                }
                position -= sectionSize;
            }
        }
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        this.observer = observer;
        for (AdapterSection section : sections) {
            section.adapter.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // The section loop below still uses the parameter, so child adapters are unregistered from
        // the observer passed in.
        this.observer = null;
        for (AdapterSection section : sections) {
            section.adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts empty sections as well, so the number given to createHeaderView is the section's
        // index in the list, not its place among visible sections.
        int sectionIndex = 0;
        for (AdapterSection section : sections) {
            int sectionSize = section.adapter.getCount();
            if (sectionSize != 0) {
                if (position == 0 && section.hasHeader) {
                    return createHeaderView(section.title, sectionIndex, convertView, parent);
                }
                if (section.hasHeader) {
                    sectionSize += 1;
                }
                if (position < sectionSize) {
                    if (section.hasHeader) {
                        position -= 1;
                    }
                    // convertView is handed on to the child whatever child or header it came from;
                    // with shared types the same view type can cover different children.
                    return section.adapter.getView(position, convertView, parent);
                }
                position -= sectionSize;
            }
            sectionIndex++;
        }
        return null;
    }

    protected abstract View createHeaderView(String text, int sectionNumber, View convertView, ViewGroup parent);


    public static class AdapterSection {

        private final String title;
        protected final Adapter adapter;
        private final boolean hasHeader;

        public AdapterSection(String title, Adapter adapter, boolean hasHeader) {
            this.title = title;
            this.adapter = adapter;
            this.hasHeader = hasHeader;
        }

        public AdapterSection(String title, Adapter adapter) {
            this(title, adapter, true);
        }


        /**
         * A section with no title shows no header row and adds no extra position.
         */
        public AdapterSection(Adapter adapter) {
            this("", adapter, false);
        }
    }
}
