/*
 * Builds a screen with three stacked areas: a filter panel at the top, a RecyclerView of log
 * entries in the middle and a count bar at the bottom. Filters move between two lists: filters
 * holds those still offered in the spinner and used_filters those that are active. Picking a
 * spinner entry moves a filter over, and a filter's remove callback moves it back. AddLogItems
 * stores the entries, marks those undone by a GaTerug entry and calls UpdateList, which keeps only
 * entries accepted by every active filter, in reverse list order, and rebuilds the adapter and the
 * count. Tapping the count bar shows the date range and summed amounts of the shown entries.
 */
package be.lorvato.kljm_kdrankkaarten.LogView;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCard;
import be.lorvato.kljm_kdrankkaarten.DrinkCards.DrinkCardViewItem;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.DrinkOptionFilter;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.LogDCPersonNameFilter;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.LogFromDateFilter;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.LogKindFilter;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.LogUntilDateFilter;
import be.lorvato.kljm_kdrankkaarten.LogView.Filter.LogViewFilter;
import be.lorvato.kljm_kdrankkaarten.Logboek.GaTerug;
import be.lorvato.kljm_kdrankkaarten.Logboek.LogboekItem;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerhoogBedrag;
import be.lorvato.kljm_kdrankkaarten.Logboek.PersonLogItem.VerlaagBedrag;

import java.util.ArrayList;
import java.util.List;

public class LogView extends RelativeLayout
{
	public LogView(Context context)
	{
		super(context);

		setBackgroundColor(0xffeeeeee);
		// Bovenkant: filters

		filters = new ArrayList<LogViewFilter>();
		// Every filter starts out unused, and the order of this list is the order in which the
		// names first appear in the spinner.
		filters.add(new LogKindFilter());
		filters.add(new LogFromDateFilter());
		filters.add(new LogUntilDateFilter());
		filters.add(new LogDCPersonNameFilter());
		filters.add(new DrinkOptionFilter(context));

		for (LogViewFilter logViewFilter : filters)
		{
			// Callbacks van de filter koppelen aan deze view
			logViewFilter.on_filter_changed = () -> LogView.this.UpdateList();
			// The change callback re-runs UpdateList, and the remove callback captures this
			// particular filter object, so each filter can only hand itself back to the spinner.
			logViewFilter.on_remove_filter = () -> LogView.this.RemoveFilterFromList(logViewFilter);
		}

		used_filters = new ArrayList<>();

		LinearLayout filter_layout = new LinearLayout(this.getContext());
		filter_layout.setOrientation(LinearLayout.VERTICAL);
		// The ids 47 and 48 let the RelativeLayout rules for the RecyclerView refer to the filter
		// panel and the count bar.
		filter_layout.setId(47);
		filter_layout.setBackgroundColor(0xffaadddd);
		{
			final LinearLayout filter_options_layout = new LinearLayout(this.getContext());
			filter_options_layout.setOrientation(LinearLayout.HORIZONTAL);
			{
				final TextView textView = new TextView(this.getContext());
				textView.setText("   Nieuwe filter:");
				filter_options_layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			filter_options = new Spinner(this.getContext());
			filter_options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// A filter is moved only when its Name equals the selected text; if no
					// available filter matches, as with the placeholder entry, nothing changes.
					String selected = (String) filter_options.getSelectedItem();
					LogViewFilter remove_filter = null;
					for (LogViewFilter filter : filters)
					{
						if (filter.Name().equals(selected))
						{
							remove_filter = filter;
							break;
						}
					}
					if (remove_filter != null)
					{
						// The filter moves from the offered list to the active one. Rebuilding the
						// view then removes its name from the spinner and adds its row to
						// filter_body.
						filters.remove(remove_filter);
						used_filters.add(remove_filter);
						UpdateFilterView();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{

				}
			});
			// Width 0 with weight 1 lets the spinner take all the width left beside the label.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			filter_options_layout.addView(filter_options, lp);
			filter_layout.addView(filter_options_layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			this.filter_body = new LinearLayout(this.getContext());
			filter_body.setOrientation(LinearLayout.VERTICAL);
			filter_layout.addView(filter_body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		this.addView(filter_layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Onderkant: N logitems
		bottom_view = new TextView(this.getContext());
		bottom_view.setId(48);
		bottom_view.setBackgroundColor(0xffdddddd);
		bottom_view.setPadding(6, 4, 4, 4);
		// Sets the initial text "0 logboekitems" before any entries are loaded.
		UpdateLogItemsN(0);

		LayoutParams lp3 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// ALIGN_PARENT_BOTTOM pins the count bar to the bottom edge, so the list can be placed
		// above it.
		lp3.addRule(ALIGN_PARENT_BOTTOM, -1);
		this.addView(bottom_view, lp3);


		// Midden: logitems
		log_list = new RecyclerView(context);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		log_list.setLayoutManager(layoutManager);

		LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The list fills the space between the filter panel (BELOW id 47) and the count bar (ABOVE
		// id 48).
		lp2.addRule(RelativeLayout.BELOW, filter_layout.getId());
		lp2.addRule(RelativeLayout.ABOVE, bottom_view.getId());
		this.addView(log_list, lp2);

		// Fills the spinner with the names of all five filters and leaves the active-filter area
		// empty.
		UpdateFilterView();
	}

	/**
	 * @param items Alle items die in de Logview moeten komen.
	 */
	public void AddLogItems(List<LogboekItem> items)
	{
		this.log_items = items;
		// Walks from the last entry to the first and keeps a time bound. Any entry whose tijd is
		// at or after the bound is marked is_made_unchanged, and each unmarked GaTerug sets the
		// bound to its teruggegaan_tot. The bound starts one millisecond past now, so at first
		// only future-dated entries are marked. Example: entries at 100, 200 and 300, then a
		// GaTerug at 400 with teruggegaan_tot 150. The GaTerug sets the bound to 150, so 300 and
		// 200 are marked and 100 is not.
		int index = items.size() - 1;
		long max_time_that_is_allowed = System.currentTimeMillis() + 1;
		while (index >= 0)
		{
			int next_index = index - 1;

			LogboekItem item = items.get(index);

			if (max_time_that_is_allowed <= item.tijd)
			{
				item.is_made_unchanged = true;
			}
			else
			{
				// A GaTerug that was itself marked never reaches this branch, so an undone
				// rollback leaves the bound unchanged.
				if (item instanceof GaTerug)
				{
					max_time_that_is_allowed = ((GaTerug) item).teruggegaan_tot;
				}
			}

			index = next_index;
		}

		UpdateList();
	}

	public void RemoveFilterFromList(LogViewFilter filter)
	{
		// Ignores null and filters that are not active, so a repeated remove callback has no
		// effect.
		if (filter == null) return;
		if (!used_filters.contains(filter)) return;

		// The filter is appended, so it reappears at the end of the spinner list rather than in
		// its first position.
		filters.add(filter);
		used_filters.remove(filter);

		UpdateFilterView();
		// The list is recomputed because dropping a filter can only let more entries through.
		UpdateList();
	}

	private void UpdateFilterView()
	{
		// Vernieuwt de filteropties en de weergave van de gebruikte filters

		List<String> options = new ArrayList<>();
		// The placeholder takes position 0, so each new adapter starts on it rather than on a
		// filter name.
		options.add("Alle filters ...");
		for (LogViewFilter f : filters)
		{
			options.add(f.Name());
		}
		filter_options.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, options));


		// Active filter rows are rebuilt from used_filters each time. Each row is 30dp high, with
		// margins given in pixels.
		filter_body.removeAllViews();
		int filter_height = DrinkCardViewItem.DpToPx(30, getContext());
		for (LogViewFilter f : used_filters)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, filter_height);
			lp.setMargins(22, 9, 22, 9);
			filter_body.addView(f.GetFilterView(getContext()), lp);
		}
	}

	private void UpdateList()
	{
		// Does nothing until log_list has been created.
		if (log_list == null) return;

		this.shown_items = new ArrayList<>();

		// Controle alle items
		int shown_items_count = 0;
		for (int index = 0; index < log_items.size(); index++)
		{
			boolean passes_filter = true;
			// id counts down from the end of log_items, so shown_items comes out in reverse list
			// order; for five entries, id runs 4, 3, 2, 1, 0.
			int id = log_items.size() - 1 - index;
			for (LogViewFilter f : used_filters)
			{
				// An entry is shown only if every active filter accepts it. The loop stops at the
				// first refusal, and with no active filters every entry passes.
				if (!f.LogItemPassesFilter(log_items.get(id)))
				{
					passes_filter = false;
					break;
				}
			}
			if (passes_filter)
			{
				shown_items.add(log_items.get(id));
				shown_items_count++;
			}
		}

		// A new adapter is set on each update, and its methods read the shown_items list that was
		// just replaced.
		log_list.setAdapter(new RecyclerView.Adapter()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new LogboekItemView(LogView.this.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				LogboekItemView lli = (LogboekItemView) holder.itemView;
				// Each row also receives the entry below it, or null for the last row, so
				// LogboekItemView can decide whether its timeline continues downward.
				lli.UpdateForItem(shown_items.get(position), position, shown_items.size() > position + 1 ? shown_items.get(position + 1) : null);
			}

			@Override
			public int getItemCount()
			{
				return shown_items.size();
			}
		});

		UpdateLogItemsN(shown_items_count);
	}

	private void UpdateLogItemsN(int n)
	{
		// Example: n = 1 gives "1 logboekitem"; any other n, including 0, adds an s.
		this.bottom_view.setText("" + n + " logboekitem" + (n == 1 ? "" : "s"));
		// The listener is replaced on each call. It reads shown_items when tapped, while n is the
		// count captured when it was set.
		bottom_view.setOnClickListener(v ->
		{
			if (LogView.this.shown_items == null) return;
			if (LogView.this.shown_items.size() == 0) return;

			// shown_items is in reverse list order, so its last element supplies the start date
			// and its first element the end date.
			String datum_van = LogView.this.shown_items.get(LogView.this.shown_items.size() - 1).DatumFromItem(false);
			String datum_tot = LogView.this.shown_items.get(0).DatumFromItem(false);

			long inkomend_bedrag = 0;
			long uitgaand_bedrag = 0;

			// Only VerhoogBedrag amounts count as incoming and only VerlaagBedrag amounts as
			// spent; other entry kinds add nothing.
			for (LogboekItem item : LogView.this.shown_items)
			{
				if (item instanceof VerhoogBedrag)
				{
					inkomend_bedrag += ((VerhoogBedrag)item).bedrag;
				}
				else if (item instanceof VerlaagBedrag)
				{
					uitgaand_bedrag += ((VerlaagBedrag)item).bedrag;
				}
			}

			new AlertDialog.Builder(LogView.this.getContext())
					.setTitle("Extra data over de logitems")
					.setMessage("Volgende gegevens gaan enkel over de getoonde logitems. Dus diegene die aan alle filters voldoen.\n" +
							" * Van " + datum_van + " tot en met " + datum_tot + "\n" +
							" * " + n + " logboekitem" + (n == 1 ? "" : "s") + "\n" +
							" * Ingekomen bedrag: " + DrinkCard.BudgetToString(inkomend_bedrag) + "\n" +
							" * Verbruikt bedrag: " + DrinkCard.BudgetToString(uitgaand_bedrag) + ""
					)
					.setPositiveButton("Ok", (dialog, which) ->
					{

					})
					.show();
		});
	}

	private Spinner filter_options;
	private LinearLayout filter_body;
	private ScrollView scroll;
	private RecyclerView log_list;
	TextView bottom_view;
	/**
	 * Filters still offered in the spinner. Each filter is in exactly one of this list and
	 * used_filters, since every move removes it from one list and adds it to the other.
	 */
	private List<LogViewFilter> filters;
	/**
	 * Active filters in the order they were picked; UpdateList applies them in this order.
	 */
	private List<LogViewFilter> used_filters;
	private List<LogboekItem> log_items;
	/**
	 * Entries that passed the filters at the last UpdateList, in reverse order of log_items; null
	 * before the first UpdateList.
	 */
	private List<LogboekItem> shown_items;
}
