/*
 * Lists the member's payment records and lets the member tick rows and pay them together. loadData
 * sends the current Paytab.PayStatus to the server through AsyncTaskPay. Its onPostExecute turns
 * the JSON data array into PayEntity objects and passes them to bindData, which copies them into
 * payList and wraps that list in a new PayAdapter. Ticking a row's checkbox keeps a running total
 * in btnBuy's tag and label. The buy click then sums the ticked rows again and starts
 * PaySelectType with their ids and amount. A new request starts only when taskPay is not RUNNING.
 */
package talvabex.QNK.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dravovia.qnk.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import talvabex.QNK.entity.PayEntity;
import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;
import talvabex.QNK.trans.TransServer;
import talvabex.QNK.util.LayersLayout;
import talvabex.QNK.util.Utility;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * payList is the one list shown, and the current PayAdapter holds that same list by reference, so
 * clearing through either empties both.
 */
public class Pay_List extends BaseActivity implements View.OnClickListener
	{
    	private LayersLayout layerslayout;
    	
    	/**
    	 * Holds the buy controls; loadData hides it when Paytab.PayStatus is true and shows it
    	 * otherwise.
    	 */
    	private LinearLayout linearBuy;
    	
        /**
         * Its tag holds the ticked total as a string, starting at "0"; its visibility and label
         * follow that total.
         */
        private Button btnBuy;
        
        private XListView list;
        
        private PayAdapter payAdapter;
        
        /**
         * Filled only by bindData; onRefresh clears it before a reload.
         */
        private ArrayList<PayEntity> payList = new ArrayList<PayEntity>();
        
        /**
         * Set by onRefresh so that the next bindData stops the refresh and load-more indicators,
         * then reset there.
         */
        private boolean isRefresh = false;	        
       
        @Override
        public void onCreate(Bundle savedInstanceState)
        	{
               super.onCreate(savedInstanceState);
               setContentView(R.layout.paylist);
               // Views are bound before loadData because loadData sets linearBuy's visibility and
               // the request callbacks use list and btnBuy.
               BindView();
               // When a task starts here, the onResume call that follows finds taskPay still
               // RUNNING and only logs, so the first start sends one request.
               loadData();
        	}
        
        void BindView()
        	{             
        		layerslayout = (LayersLayout)findViewById(R.id.layerslayout);
        		
        		linearBuy = (LinearLayout)findViewById(R.id.linearBuy);
               
                btnBuy = (Button)findViewById(R.id.btnBuy);
                btnBuy.setOnClickListener(this);
                
               
                list = (XListView) findViewById(R.id.main_item_list);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		            @Override
		            public void onItemClick(AdapterView<?> parent, View itemView, int position, long Id) 
		            	{
		            		// Every position before the last toggles that row's checkbox, which
		            		// fires the row's check listener and updates the total; a tap on the
		            		// last position reloads the records instead.
		            		if(position < list.getCount() - 1)
		            			{
				            		CheckBox chek = (CheckBox) itemView.findViewById(R.id.chkChange);
				            		chek.setChecked(!chek.isChecked());
		            			}
		            		else
		            			{
		            				loadData();
		            			}
		            	}
                });
                
               
                // An adapter over a null list reports zero rows, so the list starts empty and
                // payAdapter stays null until the first bindData.
                list.setAdapter(new PayAdapter(null));	 
                list.setXListViewListener(new XListView.IXListViewListener()
                	{
						@Override
						public void onRefresh() 
							{
								Date date = new Date();
								// Refresh acts only while the list is shown; bindData hides the
								// list when the response has no data field.
								if(list.getVisibility() == View.VISIBLE)
									{
										// payList is emptied before the reload, and isRefresh
										// tells bindData to stop the refresh indicators once data
										// arrives.
										payList.clear();
	                					list.setPullLoadEnable(true);
	                					isRefresh = true;
	                					loadData();
	                					list.setRefreshTime(date.toLocaleString());
									}
							}

						@Override
						public void onLoadMore() {
						}                
                	});
                // Both pull gestures start off; bindData turns pull-to-load off again after every
                // load.
                list.setPullLoadEnable(false);
                list.setPullRefreshEnable(false);
        	}        	
       
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        	{
        	    super.onActivityResult(requestCode, resultCode, data);
        	}
        
       
        @Override
        protected void onResume() 
        	{
                super.onResume();
                // The records are fetched again whenever the activity returns to the front, such
                // as after PaySelectType closes.
                loadData();
        	}        
        
       
        @Override
        public void onClick(View v)
        	{
                switch (v.getId())
                	{
                	    case R.id.btnBack:
                	    	finish();
                		   break;
                	    case R.id.btnBuy:
                	    	// Needs a loaded, non-empty adapter; the total is recomputed from the
                	    	// ticked entities rather than read from btnBuy's tag.
                	    	if (payAdapter != null && !payAdapter.isEmpty())
                	    		{
                	    			String Ids ="";
                	    	    	double money = 0;
                	    	        // Example: ticked rows with ids 7 and 9 and amounts "10.5" and
                	    	        // "3.25" give Ids "7,9," and money 13.75.
                	    	        for(int i = 0; i<payAdapter.getCount(); i++)
                	    	        	{
                	    	        		PayEntity payEntity = (PayEntity)payAdapter.getItem(i);  
                	    	        		if(payEntity.isChecked)
                	    	        			{
                	    	        				Ids += payEntity.id + ",";
                	    	        				// parseDouble throws NumberFormatException when an
                	    	        				// amount is not numeric.
                	    	        				money += Double.parseDouble(payEntity.amount);
                	    	        			}
                	    	        	}
                	    	        // Drops the trailing comma, so "7,9," becomes "7,9"; with
                	    	        // nothing ticked Ids stays empty and no screen is opened.
                	    	        if(Ids.length() > 0)
                	    	        	Ids = Ids.substring(0, Ids.length() - 1);  
                	    	        
                	    	        Utility.println("money:" + money);
                					if(Ids.length() > 0)
                    					{
                	    	        		// Rounds half up to two places, so a double sum such
                	    	        		// as 0.1 + 0.2 = 0.30000000000000004 is passed on as
                	    	        		// "0.3".
                	    	        		double fMoney = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                		           	    	Intent intent = new Intent(Pay_List.this, PaySelectType.class);
                		           	    	// PaySelectType receives the comma-separated ids and
                		           	    	// the rounded total, both as strings.
                		           	    	intent.putExtra("Ids", Ids);
                		           	    	intent.putExtra("money", String.valueOf(fMoney));
                		           	    	startActivity(intent); 
                    					}
                	    		}  
                		    break;
                	    default:
                               break;
                	}                                   
        	}        
      
        
        /**
         * Shows a freshly loaded record list. A null sList instead hides the list, the layers and
         * the buy button. sList must be a different list from payList, because payList
         * is cleared before sList is copied into it.
         */
        private void bindData(ArrayList<PayEntity> sList)
        	{
        		// onPostExecute also calls cancelWaitDialog after this returns.
        		Utility.cancelWaitDialog();
        		
                if (sList != null)
            	    {
                		list.setVisibility(View.VISIBLE); 
                		layerslayout.setVisibility(View.VISIBLE);    				
	    				// The old adapter holds payList itself, so this clear and the next one
	    				// empty the same list.
	    				if(payAdapter != null)
	    					payAdapter.clear();		
	    				payList.clear();	
	    				payList.addAll(sList);				    			    						
	    				if(isRefresh)
	    					{
	    						isRefresh = false;
	    						list.stopRefresh();
	    						list.stopLoadMore();
	    					}	    				
	    				// A new adapter is built on every load; the entities are new objects from
	    				// the response, so no tick carries over a reload.
	    				payAdapter = new PayAdapter(payList);
	    				list.setAdapter(payAdapter);
	    				list.setPullLoadEnable(false);	 
	    				
	    				// The tag total restarts at "0" to match the new rows; the button stays
	    				// hidden until a box is ticked.
	    				btnBuy.setVisibility(View.GONE);
                     	btnBuy.setTag("0");
            	    }  
                else
            	    {
                		list.setVisibility(View.GONE); 
                		layerslayout.setVisibility(View.GONE);
                		btnBuy.setVisibility(View.GONE);
                    }
        	}    
        
       
        private void loadData()
        	{  		   
        		// The buy controls are hidden when PayStatus is true and shown when it is false.
        		if(Paytab.PayStatus)
        		   linearBuy.setVisibility(View.GONE); 
        		else
        		   linearBuy.setVisibility(View.VISIBLE);
        		
        		// While a request is in flight this call only logs, so calls from onCreate,
        		// onResume, refresh and the last-row tap never start a second request beside it.
        		if(taskPay != null && taskPay.getStatus().equals(AsyncTask.Status.RUNNING))
        			Utility.println("taskPay is busy");
        		else
            		{
                       	
                       	Map<String, String> jsonMap = new HashMap<String, String>();
                       	// The body is a JSON object with one string field, for example
                       	// {"status":"false"} on the first tab.
                       	jsonMap.put("status", String.valueOf(Paytab.PayStatus));
                       	String jsonData = JSONObject.toJSONString(jsonMap);
                       	Utility.println(jsonData);
                       	
                		RequestPacket request = new RequestPacket();
                		request.action = getString(R.string.action_member_payRecords);
                		request.body = jsonData;
                		request.sessionId = Utility.getTicket(this).SessionId;
                		
                		// The task is registered with AsyncTaskPool; when addTask returns null, no
                		// dialog is shown and no request is sent.
                		taskPay = (AsyncTaskPay)AsyncTaskPool.addTask(new AsyncTaskPay());
                		if(taskPay != null) {
                	   	    // The wait dialog is given the task; it is dismissed in bindData and
                	   	    // in onPostExecute.
                	   	    Utility.showWaitDialog(this, R.string.alert_wait, taskPay);
                	   	    taskPay.execute(new RequestPacket[]{request});
                		}
            		}
        	}    
        
        /**
         * The latest request task; loadData reads its status to avoid a second concurrent request.
         */
        AsyncTaskPay taskPay = null;
        class AsyncTaskPay extends AsyncTask<RequestPacket, Void, ResponsePacket>
        	{
    			@Override
    			protected ResponsePacket doInBackground(RequestPacket... args)
    				{
    					// Only the first packet is used.
    					RequestPacket request = args[0];
    	        		// The handler callbacks fill this final object, and the same object is
    	        		// returned for onPostExecute.
    	        		final ResponsePacket response = new ResponsePacket();
    	        		TransServer server = new TransServer(Utility.getHttpServerHost(Pay_List.this));
    	        		server.request(request, new ResponseHandler()
    	        			{
    							@Override
    							public void onError(Object source, RequestPacket request, Exception e)
    								{
    									response.Error = new ResponseError();
    									// getClass().equals matches ServerException exactly, so
    									// any subclass of it is reported as a network error.
    									if (e.getClass().equals(ServerException.class))
    										{
    											response.Error.Code = R.string.error_ServerErr;
    											response.Error.Message = getString(R.string.error_ServerErr);
    										}
    									else
    										{
    											response.Error.Code = R.string.error_NetWorkErr;
    											response.Error.Message = getString(R.string.error_NetWorkErr);
    										}
    								}
							
    							@Override
    							public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId)
    								{			
    									// A null from parseJson counts as success; only then are
    									// the body and session id kept, so ResponseHTML stays
    									// unset when an error was found.
    									response.Error = ResponseError.parseJson(responseHtml);
    									if (response.Error == null)
    										{									
    											response.ResponseHTML = responseHtml;
    											response.SessionId = sessionId;
    										} 
    								}
    	        				
    	        		});
    	        		return response;
    				}         	
            	@Override
    			protected void onPostExecute(ResponsePacket response)
            		{
            			// Transport, server and parsed errors are only toasted; the list keeps
            			// what it already showed.
            			if (response.Error != null)
	            			{
            					Utility.showToast(Pay_List.this, response.Error.Message, Toast.LENGTH_LONG);                			 
	            			}
                		else
	                		{
                   				try {
                   					Object responseJson = new JSONParser().parse(response.ResponseHTML);	
                   					JSONObject result = (org.json.simple.JSONObject)responseJson;
                   					// Success is decided by comparing the code field, as a string,
                   					// with R.string.Response_Code_Success.
                   					if(result.get("code").toString().equals(getString(R.string.Response_Code_Success)))
                   					{
                   						// A missing data field hides the list through
                   						// bindData(null) and shows a toast; a present but empty
                   						// array binds an empty list, which stays visible with no
                   						// rows.
                   						if(result.get("data") != null)
                   						{
                   							JSONArray array = (JSONArray)result.get("data");
	                   						ArrayList<PayEntity> items = new ArrayList<PayEntity>();	
	                   						if(array != null)
	                   							{
			                   						for(int i=0; i<array.size(); i++)
			                   							{
			                   								JSONObject itemList = (JSONObject) array.get(i);
				                               				PayEntity entity = new PayEntity();
				                               				// Each item must carry id, content, amount and
				                               				// status, since toString is called on each value; a
				                               				// numeric 12.5 becomes "12.5".
				                               				entity.id = itemList.get("id").toString();
				                               				entity.content = itemList.get("content").toString();
				                               				entity.amount = itemList.get("amount").toString();
				                               				entity.status = itemList.get("status").toString();				                    					           
				                               				items.add(entity);
			                   							}	                   			
	                   							}
	                   						bindData(items);
                   						} 
			                   			else
											{
												bindData(null);
												Utility.showToast(Pay_List.this,"没有缴费记录!", Toast.LENGTH_LONG);
											}
                   					}
                           			else
                           				{
                           					// Any other code goes to Utility.gotoError with that
                           					// code, and the response's msg field is then toasted.
                           					Utility.gotoError(Pay_List.this, result.get("code").toString());
                           					Utility.showToast(Pay_List.this, result.get("msg").toString(), Toast.LENGTH_LONG);  
                         	            }	                				
                   				} catch (ParseException e) 
                   					{						
                   						// A malformed body is logged and shown as a server error. The
                   						// dialog is still dismissed and the task is still released below.
                   						Utility.showToast(Pay_List.this, R.string.error_ServerErr, Toast.LENGTH_LONG);
                   						e.printStackTrace();
                   					}    			 
	                		} 
                		
                		// These two calls end every completed request, whichever branch above ran.
                		Utility.cancelWaitDialog();
                		AsyncTaskPool.finishTask(this);
            		}

    			/**
    			 * Only logs; a cancelled task skips onPostExecute.
    			 */
    			protected void onCancelled()
        			{
        				super.onCancelled();
        				Utility.println("AsyncTaskPay Canceled");
        			}
        	}
    	
    	/**
    	 * Holds the PayEntity list by reference, so addItem, removeItem and clear change the list
    	 * the activity holds.
    	 */
    	public class PayAdapter extends BaseAdapter
    		{        				
    				BitmapDrawable iconReaded = null;
    				BitmapDrawable iconNew = null;
    				
    				private int currentPosition = 0;
    				
    		        private LayoutInflater inflater = getLayoutInflater();
    		        private ArrayList<PayEntity> list;
    		        
    		        public PayAdapter(ArrayList<PayEntity> items)
    		        	{
    		        		super();
    		        		list = items;
    		        	}
    		      
    		        public int getCurrentPosition()
        	    	    {
        	    	        return currentPosition;
        	    	    }

        	        public void setCurrentPosition(int currentPosition)
        	    	    {
        	    	        this.currentPosition = currentPosition;
        	    	    }
        	        
    		        public int getCount()
    		        	{
    		        	    // A null list, as in the adapter set up in BindView, counts as zero
    		        	    // rows.
    		        	    return (list == null ? 0 : list.size());
    		        	}        
    		        public Object getItem(int position) 
    		        	{
    		        		// Positions past the end yield null instead of throwing.
    		        		return position < list.size() ? list.get(position) : null;
    		        	}
    		        public long getItemId(int position)
    		        	{
    		        	    return position;
    		        	}        
    		        
    		        /**
    		         * Only swaps the list reference.
    		         */
    		        public void reload(ArrayList<PayEntity> list)
    		        	{
    		        		this.list = list;
    		        	}
    		        
    		        public void addItem(PayEntity item)
    		        	{
    		        		list.add(item);
    		        	}
    		        
    		        public void removeItem(int i)
    		        	{
    		        		list.remove(i);
    		        	}    		        
    		        
    		        public ArrayList<PayEntity> getAllItem() 
        		    	{
        		    	    return list;
        		    	}    
    		        
    		        public void clear()
    		        	{
    		        	    list.clear();
    		        	}         
    		        	
    		        public View getView(int position, View convertView, ViewGroup parent)
    		        	{
    		        	    final PayEntity item = list.get(position);
    		     
    		        	    ViewHolder holder;
    		        	    // Inflated rows keep their ViewHolder in the view tag, so recycled
    		        	    // rows skip findViewById.
    		        	    if (convertView == null)
    		        	    	{
        		        	    	convertView = inflater.inflate(R.layout.pay_item, null);
        		        	    	
        		        	    	holder = new ViewHolder();
        		        	    	holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
        		        	    	holder.txtMoney = (TextView) convertView.findViewById(R.id.txtMoney);
        		        	    	holder.chkChange = (CheckBox) convertView.findViewById(R.id.chkChange);
        		        	    	
        		        	    	convertView.setTag(holder);
    		        	    	}
    		        	    else
    		        	    	{
    		        	    		holder = (ViewHolder) convertView.getTag();
    		        	    	}
    		        	    
    		        	    holder.txtContent.setText(item.content);
    		        	    // The amount string is shown as stored, after the ￥ sign, so "12.5"
    		        	    // appears as ￥12.5.
    		        	    holder.txtMoney.setText("￥" + item.amount);
    		        	    
    		        	    // Rows with status "1" get no checkbox and cannot be ticked. A reused row
    		        	    // drops the listener of the row it showed before.
    		        	    holder.chkChange.setOnCheckedChangeListener(null);
    		        	    if(item.status.equals("1"))
    		        	    	{
    		        	    		holder.chkChange.setVisibility(View.GONE);
    		        	    	}
    		        	    else
    		        	    	{
    		        	    		holder.chkChange.setVisibility(View.VISIBLE);
				        	    	// The checkbox tag carries the record id.
				        	    	holder.chkChange.setTag(item.id);
				        	    	// The listener was removed above, so restoring a recycled
				        	    	// row's tick here leaves the running total unchanged.
				        	    	holder.chkChange.setChecked(item.isChecked);
				        	    	holder.chkChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				        	          @Override
				        	          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				        	          	{    		        	        	  	
				        	        	  	// A null or empty tag is reset to "0" so the
				        	        	  	// BigDecimal parse below gets a number.
				        	        	  	if(btnBuy.getTag() == null || btnBuy.getTag().toString().length() <= 0)
				        	        	  		btnBuy.setTag("0");
				        	        	  	
				        	        	  	// The entity keeps the tick, which getView restores
				        	        	  	// when the row is drawn again and the buy click reads.
				        	        	  	item.isChecked = isChecked;    		        		        				         	        	  	
				        	        	  	    
				        	        	  	// Both values are parsed from their strings and
				        	        	  	// rounded half up to two places before they are added
				        	        	  	// or subtracted.
				        	        	  	double ftagMoney = new BigDecimal(btnBuy.getTag().toString()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				        	        	  	double famountMoney = new BigDecimal(item.amount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				        	        	  			        	        	  	    
				        	        	  	// Example: tag "0" and a ticked amount "12.5" give
				        	        	  	// 12.5, stored as "12.5"; unticking it later gives
				        	        	  	// 12.5 - 12.5 = 0.0, stored as "0.0".
				        	        	  	if(isChecked)
				        	        	  		{
				        	        	  			double money = ftagMoney + famountMoney;    		        	        	  			
				        	        	  			double fMoney = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				        	        	  			btnBuy.setTag(String.valueOf(fMoney));
				        	        	  			btnBuy.setVisibility(View.VISIBLE);
				        	        	  		}
				        	        	    else 
				        	        	    	{				        	
				        	        	    		double money = ftagMoney - famountMoney;
				        	        	    		double fMoney = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				        	        	    		btnBuy.setTag(String.valueOf(fMoney));
				        	        	    		btnBuy.setVisibility(View.VISIBLE);
				        	        	    	}
				        	        	  	
				        	        	    // The tag was just rewritten with String.valueOf,
				        	        	    // which prints zero as "0.0", so this test catches a
				        	        	    // zero total and hides the button with its plain
				        	        	    // label.
				        	        	    if(btnBuy.getTag().equals("0.0"))
			        	    	    		   {
				        	        	    	btnBuy.setVisibility(View.GONE);
				        	        	    	btnBuy.setText("批量缴纳"); 
			        	    	    		   }
				        	        	    else
				        	        	    	{ 
				        	        	    		btnBuy.setVisibility(View.VISIBLE);
				        	        	    		// Otherwise the label carries the total, for example
				        	        	    		// 批量缴纳(￥12.5).
				        	        	    		btnBuy.setText("批量缴纳(￥" + btnBuy.getTag().toString() + ")");
				        	        	    	}       	        	    		      	        	    		      	        		        		
				        	          }    
				        	    	});
    		        	    	}
    		        	    
    		        	    return convertView;
    		        	}
    		        
    		        /**
    		         * Caches one row's views and is stored in that row's tag.
    		         */
    		        private class ViewHolder 
    		        	{
    		        		CheckBox chkChange;
    		        		TextView txtContent;
    		        		TextView txtMoney;		        		
	        	    	}  
    	    	}  
    	
	}
