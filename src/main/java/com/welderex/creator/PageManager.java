/*
 * Holds process-wide static state for a page creator: element lists grouped by integer key in a
 * front and a back SparseArray, a flat list of live elements, an ordered list of music widgets,
 * and a session whose default page list begins with header, placeholder and footer entries.
 * Elements mostly enter through addPage and leave through removePage, which finds their lists from
 * the "sf" and "hf" values in their properties. mapScale records key-to-key mappings, and
 * getSession applies them to stored page settings through rescalePages before returning the
 * session. reset empties everything and rebuilds the default session.
 */
package com.welderex.creator;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.welderex.element.BaseElement;
import com.welderex.element2.ChromaVideoView;
import com.welderex.element2.MusicWidget;
import com.welderex.element2.ZoomWidget;
import com.welderex.utils.AppLog;

import app.profile.model.BooleanFlagDto;
import app.profile.model.BreakDto;
import app.profile.model.FormSetDto;
import app.profile.model.HolderBaseDto;
import app.profile.model.Slide;
import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageManager {

	/**
	 * Element lists keyed by the "sf" value that removePage reads from an element's properties.
	 */
	private static SparseArray<ArrayList<BaseElement>> frontPages;

	/**
	 * A LinkedHashMap, so iteration follows insertion order, which mapScale relies on to find the
	 * most recently added key.
	 */
	private static Map<Integer,Integer> scaleMap;

	/**
	 * Element lists keyed by the "hf" value, filled when addPage is called with useBackPages true.
	 */
	private static SparseArray<ArrayList<BaseElement>> backPages;

	/**
	 * Every element registered through addPage, held without duplicates; reset calls initialize on
	 * each one before clearing.
	 */
	private static ArrayList<BaseElement> livePages;


	/**
	 * Ordered music widgets; the entry at index 0 is what getFirstWidget returns.
	 */
	private static ArrayList<MusicWidget> widgets;

	private static ChromaVideoView listener;

	private static ZoomWidget loader;

	private static SlideHolderDto pendingPage;

	/**
	 * The same list object the session holds as its holder list, so changes made here show up in
	 * the session.
	 */
	private static List<SlideHolderDto> pageList;

	private static HolderBaseDto session;


	
	static{
		// Collections start empty; session and pageList stay null until setSession or initSession
		// runs, and addItem and addToHead need one of those first.
		frontPages=new SparseArray<>();
		scaleMap=new LinkedHashMap<>();
		backPages=new SparseArray<>();
		livePages=new ArrayList<>();
		widgets = new ArrayList<>();
		loader = null;
		listener=null;
		pendingPage = null;
	}

	/**
	 * When useBackPages is true this reads backPages, otherwise frontPages. Returns null when no list is
	 * stored under sf.
	 */
	public static ArrayList<BaseElement> getPages(Integer sf,boolean useBackPages){
		ArrayList<BaseElement> listEl = null;
		SparseArray<ArrayList<BaseElement>> sp=useBackPages ? backPages:frontPages;
		listEl = sp.get(sf);
		return listEl;
	}
	
	/**
	 * Elements are initialized while still listed, then every collection is emptied and the
	 * default three-page session is rebuilt; an existing session object is kept and only its
	 * contents are replaced.
	 */
	public static void reset(){
		for(int i=0;i<livePages.size();i++){
			livePages.get(i).initialize();
		}
		widgets.clear();
		frontPages.clear();
		scaleMap.clear();
		backPages.clear();
		livePages.clear();
		setLoader(null);
		setListener(null);
		initSession();
	}

	/**
	 * Removing first keeps each widget listed once; the index is checked against the size after
	 * that removal, so index 5 in a two-item list appends instead of throwing.
	 */
	public static void addWidget(int index,com.welderex.element2.MusicWidget player){
		removeWidget(player);
		if(index >= 0 && index < widgets.size()){
			widgets.add(index,player);
		}
		else{
			widgets.add(player);
		}
	}
	
	/**
	 * Null or empty input leaves the current front lists untouched; otherwise they are replaced by
	 * the input's list objects, which are shared, not copied.
	 */
	public static void setFrontPages(SparseArray<ArrayList<BaseElement>> input){
		if(input!=null && input.size()>0){
			frontPages.clear();
			for(int j=0;j<input.size();j++){
				int key = input.keyAt(j);
				ArrayList<BaseElement> elements=input.get(key);
				frontPages.put(key, elements);
			}
		}
	}
	
	/**
	 * Registers the element as live, then appends it to the list under sf, creating that list on
	 * first use; adding the same element twice leaves one entry in each list.
	 */
	private static void addPageTo(SparseArray<ArrayList<BaseElement>> result,Integer sf,BaseElement page){
		if(!livePages.contains(page)){
			livePages.add(page);
		}
		if(result.get(sf)!=null){
			ArrayList<BaseElement> values=result.get(sf);
			if(!values.contains(page)){
				values.add(page);
			}
		}
		else{
			ArrayList<BaseElement> newValues=new ArrayList<BaseElement>();
			newValues.add(page);
			result.put(sf, newValues);
		}
	}
	
	/**
	 * Only the lists named by the element's "sf" and "hf" properties are searched, so an element
	 * filed under another key stays there. Any exception is printed and swallowed, leaving the
	 * steps before it done.
	 */
	public static void removePage(BaseElement element){
		try{

			JsonObject properties = element.getProperties(null);
			if(properties != null){
				if(properties.has("sf") && !properties.get("sf").isJsonNull()){
					Integer sf = properties.get("sf").getAsInt();
					removeFromArray(frontPages, sf, element);
				}
				if(properties.has("hf") && !properties.get("hf").isJsonNull()){
					Integer hf = properties.get("hf").getAsInt();
					removeFromArray(backPages, hf, element);
				}
			}
			element.initialize();

			View view = element.getView();

			if(view!=null){

				if(view.getParent()!=null){
					((ViewGroup)view.getParent()).removeView(view);
				}
				view.destroyDrawingCache();
			}
			// pageList is null until a session has been set or initialized.
			if(pageList!=null)
				pageList.remove(element.getItem());

			livePages.remove(element);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setListener(ChromaVideoView listener) {
		PageManager.listener = listener;
	}

	public static void setLoader(ZoomWidget loader) {
		PageManager.loader = loader;
	}
	
	/**
	 * Takes the element out of both the widget list and the live list; an element in neither is
	 * ignored.
	 */
	public static void removeWidget(BaseElement widget){
		widgets.remove(widget);
		livePages.remove(widget);
	}
	
	public static void addItem(SlideHolderDto input){
		
		pageList.add(input);
	}

	/**
	 * Replaces the form set on the first entry, which is the header after initSession; the list
	 * must not be empty.
	 */
	public static void addToHead(FormSetDto set) {
		pageList.get(0).setFormSetDTO(set);
	}


	
	/**
	 * A null session falls through to initSession, which then builds a fresh one with the default
	 * pages; a session without a holder list gets a new empty list that pageList shares.
	 */
	public static void setSession(HolderBaseDto input){
		session=input;
		if(session!=null){
			if(session.getHolderBaseDTO()==null){
				pageList=new ArrayList<>();
				session.setHolderBaseDTO(pageList);
			}
			else{
				pageList=session.getHolderBaseDTO();
			}
		}
		else{
			initSession();
		}
	}
	
	/**
	 * Chooses the back lists when useBackPages is true, else the front lists, then files the
	 * element under key.
	 */
	public static void addPage(Integer key,BaseElement page,boolean useBackPages){
		
		SparseArray<ArrayList<BaseElement>> array=useBackPages?backPages:frontPages;
		addPageTo(array, key, page);
	}

	/**
	 * Only acts when target is false. The first pair is stored as given; each later one is offset
	 * from the last inserted pair. Example: after (10,20), calling (15,30) finds last key 10 with
	 * value 20 and stores 15 -> 20 + (30 - 10) = 40.
	 */
	public static void mapScale(Integer k1,Integer k2,boolean target){
		
		if(!target){
			
			if(scaleMap.size()==0){
				scaleMap.put(k1, k2);
			}
			else{
				
				// offset from the most recently added key
				Set<Integer> keys = scaleMap.keySet();
				Integer key = 0;
				for(Integer storedKey: keys ){
					key = storedKey;
				}
				Integer val = scaleMap.get(key); 
				Integer dist = val + (k2 - key);
				scaleMap.put(k1, dist);
			}
			
		}
	}

	/** Registers a music widget at the index (see addWidget). */
	public static void setMusicWidget(int index, MusicWidget player){
		addWidget(index, player);
	}

	/** Drops every music widget (see clearWidgets). */
	public static void removeWidgets(){
		clearWidgets();
	}

	/**
	 * Each widget leaves the live list before the widget list is emptied, so the two stay in step.
	 */
	public static void clearWidgets(){
		for(int i=0;i<widgets.size();i++){
			MusicWidget widget=widgets.get(i);
			livePages.remove(widget);
		}
		widgets.clear();
	}
	
	public static void setBackPages(
			SparseArray<ArrayList<BaseElement>> input){
		
		if(input!=null && input.size()>0){
			backPages.clear();
			for(int j=0;j<input.size();j++){
				
				int key = input.keyAt(j);
				ArrayList<BaseElement> elements=input.get(key);
				backPages.put(key, elements);
			}
		}
	}
	
	/**
	 * Does nothing when no list exists under key or the element is not in it; the log line is
	 * written only on an actual removal.
	 */
	private static void removeFromArray(SparseArray<ArrayList<BaseElement>> array,Integer key,BaseElement page){
		
		if(array.get(key)!=null){
			
			ArrayList<BaseElement> values = array.get(key);
			if(values.remove(page)){
				array.put(key, values);
				AppLog.verbose("Key_Removed"," true");
			}
		}
	}
	
	public static void setPendingPage(SlideHolderDto element) {
		pendingPage = element;
	}

	/**
	 * Keeps an existing session object. Header, placeholder and footer are added in that order and
	 * must stay the first three entries, since rescalePages skips them. The list is cleared in
	 * place, so anyone holding it sees the new contents.
	 */
	public static void initSession(){

		if(session==null){
			session=new HolderBaseDto();
		}
		SlideHolderDto header=createHeaderPage();
		SlideHolderDto place=createPlaceholderPage();
		SlideHolderDto foot=createFooterPage();
		// The session also carries the header's form set and the placeholder's slide directly.
		session.setFormulaDTO(header.getFormSetDTO());
		session.setInput(place.getInput());
		if(pageList==null){
			pageList=new ArrayList<SlideHolderDto>();
		}
		else{
			pageList.clear();
		}

		pageList.add(header);
		pageList.add(place);
		pageList.add(foot);
		session.setHolderBaseDTO(pageList);
	}

	public static ArrayList<BaseElement> getLivePages() {
		return livePages;
	}

	/**
	 * Returns null when no widget is registered.
	 */
	public static MusicWidget getFirstWidget(){
		if(getWidgets()!=null && getWidgets().size()>0){
			return getWidgets().get(0);
		}
		else{
			return null;
		}
	}

	/**
	 * The footer entry carries only a break with an empty tab name.
	 */
	private static SlideHolderDto createFooterPage(){

		SlideHolderDto page=new SlideHolderDto();
		BreakDto breakDTO=new BreakDto();
		breakDTO.setId(88);
		breakDTO.setTabName("");
		page.setBreakDTO(breakDTO);

		return page;
	}

	/**
	 * Header entry: instance type 0 with a form set whose controls flag and snapping are both off.
	 */
	private static SlideHolderDto createHeaderPage(){

		SlideHolderDto page=new SlideHolderDto();
		FormSetDto formDTO=new FormSetDto();

		BooleanFlagDto binary=new BooleanFlagDto();
		binary.setBoolVal(false);
		formDTO.setId(0);

		formDTO.setShowControls(binary);
		page.setInstanceOf(0);
		page.setFormSetDTO(formDTO);
		formDTO.setSnapElement(false);

		return page;
	}

	/**
	 * Returns null only before any list exists; an empty list throws instead.
	 */
	public static SlideHolderDto getFirstPage(){

		if(pageList!=null){
			return pageList.get(0);
		}
		return null;
	}

	public static List<SlideHolderDto> getPageList(){
		return pageList;
	}

	/**
	 * Each call first rewrites stored page settings through rescalePages, so the returned session
	 * reflects scaleMap as it is at that moment.
	 */
	public static HolderBaseDto getSession(){

		rescalePages();
		return session;
	}
	/**
	 * Placeholder entry: instance type 2 holding an empty Slide.
	 */
	private static SlideHolderDto createPlaceholderPage(){

		SlideHolderDto page=new SlideHolderDto();

		Slide slide=new Slide();

		int instanceOf = 2;

		page.setInstanceOf(instanceOf);
		page.setInput(slide);

		return page;
	}

	/**
	 * A new SparseArray holding the same list objects, so adding to a returned list also changes
	 * frontPages.
	 */
	public static SparseArray<ArrayList<BaseElement>> copyFrontPages(){
		SparseArray<ArrayList<BaseElement>> ret=new SparseArray<ArrayList<BaseElement>>();
		for(int i=0;i<frontPages.size();i++){

			int key = frontPages.keyAt(i);
			ArrayList<BaseElement> pages = frontPages.get(key);

			ret.put(key, pages);
		}
		return ret;
	}

	public static SparseArray<ArrayList<BaseElement>> copyBackPages(){
		SparseArray<ArrayList<BaseElement>> ret=new SparseArray<ArrayList<BaseElement>>();
		for(int i=0;i<backPages.size();i++){

			int key = backPages.keyAt(i);
			ArrayList<BaseElement> pages = backPages.get(key);

			ret.put(key, pages);
		}
		return ret;
	}

	/**
	 * Returns the live map itself, so callers change PageManager's state directly.
	 */
	public static Map<Integer, Integer> getScaleMap() {
		return scaleMap;
	}

	public static ArrayList<MusicWidget> getWidgets() {
		return widgets;
	}

	public static SlideHolderDto getPendingPage() {
		return pendingPage;
	}

	public static ChromaVideoView getListener() {
		return listener;
	}

	public static ZoomWidget getLoader() {
		return loader;
	}

	/**
	 * Runs only when front lists exist and a session is set. For each page after the first three
	 * whose css setting and promo JSON are both non-empty, "sf" is mapped through scaleMap and
	 * related fields scaled; no mapping, or a mapping to 0, leaves values unchanged.
	 */
	private static void rescalePages(){
		
		if(frontPages.size()>0 && session!=null){


			List<SlideHolderDto> pages = session.getHolderBaseDTO();
			if(pages == null || pages.isEmpty()){
				return;
			}
			else{
				// the first three entries are the fixed header, placeholder and footer pages
				for (int i = 3; i < pages.size(); i++) {
					SlideHolderDto page = pages.get(i);
					SlideElementDto element = page.getElement();
					String setting = element.getCssSetting();
					String promoVar = element.getAssPromoVar();
					if(!TextUtils.isEmpty(setting)  && !TextUtils.isEmpty(promoVar) ){

						try {
							JsonParser parser = new JsonParser();
							JsonObject properties = parser.parse(setting).getAsJsonObject();
							if(properties.has("sf") ){
								Integer sf = Integer.parseInt( properties.get("sf").getAsString() );
								// Example: with 10 -> 20 mapped, sf 10 becomes 20, st 5 becomes 5
								// * 20 / 10 = 10, hf 14 keeps its gap of 4 and becomes 24, and ht
								// 7 becomes 7 * 24 / 14 = 12.
								Integer distSf = scaleMap.get(sf);
								if(distSf != null && distSf != 0){
									properties.addProperty("sf", distSf);
									if(properties.has("st") ){

										double st = Double.valueOf( properties.get("st").getAsDouble() );
										double stDist = st * distSf / sf;
										properties.addProperty("st",stDist);
									}
									if(properties.has("hf") && 
											properties.get("hf") != null){
										Integer hf = properties.get("hf").getAsInt();
										int dist = hf - sf;
										Integer hfDist = distSf + dist;
										properties.addProperty("hf", hfDist);

										if(properties.has("ht") ){

											double ht = Double.valueOf( properties.get("ht").getAsDouble() );
											double htDist = ht * hfDist / hf;
											properties.addProperty("ht",htDist);
										}

									}
								}
								// Written back whether or not a mapping applied.
								element.setCssSetting(properties.toString());
							}

							// The promo JSON goes through the same sf, st, hf and ht mapping as
							// the css setting.
							JsonParser promoParser = new JsonParser();
							JsonObject promoProperties = promoParser.parse(promoVar).getAsJsonObject();
							if(promoProperties.has("sf") ){
								Integer sf = Integer.parseInt( promoProperties.get("sf").getAsString() );
								Integer distSf = scaleMap.get(sf);
								if(distSf != null && distSf != 0){
									promoProperties.addProperty("sf", distSf);
									if(promoProperties.has("st") ){

										double st = Double.valueOf( promoProperties.get("st").getAsDouble() );
										double stDist = st * distSf / sf;
										promoProperties.addProperty("st",stDist);
									}
									if(promoProperties.has("hf") && 
											promoProperties.get("hf") != null){
										Integer hf = promoProperties.get("hf").getAsInt();
										int dist = hf - sf;
										Integer hfDist = distSf + dist;
										promoProperties.addProperty("hf", hfDist);

										if(promoProperties.has("ht") ){

											double ht = Double.valueOf( promoProperties.get("ht").getAsDouble() );
											double htDist = ht * hfDist / hf;
											promoProperties.addProperty("ht",htDist);
										}

									}
								}
								element.setAssPromoVar(promoProperties.toString());

							}

							page.setDto(element);

							pages.set(i, page);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				session.setHolderBaseDTO(pages);
			}

		}
	}
}
