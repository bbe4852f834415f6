/*
 * Exposes POST /script/{name}, which answers asynchronously. It resolves the caller's token header
 * through Token.check, then sends the script name, the raw request body and the token's roles to
 * the pridalia.ubsi.script service as a runScript request. The returned DeferredResult is
 * completed by AsyncCall when the service replies, or directly with an error Result if building or
 * sending the request throws.
 */
package pridalia.rest.ubsi.script;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

import pridalia.ubsi.consumer.Context;

@RestController
@Api(tags="脚本服务接口")
public class RestApi {
	@Autowired
	HttpServletRequest httpRequest;
	
	@ApiModel(value="/script/{name} 脚本服务的返回结果")
	static public class Result {
		@ApiModelProperty(value="结果代码，0表示成功")
		public int code = 0;
		@ApiModelProperty(value="结果数据，失败时返回错误消息")
		public Object data = null;
	}
	
	/**
	 * Turns the service's result callback into the HTTP response by wrapping code and data in a
	 * Result and completing the pending DeferredResult.
	 */
	static class AsyncCall implements Context.ResultNotify {
		DeferredResult<Result> deferredResult; //异步请求返回的结果

		AsyncCall(DeferredResult<Result> deferred) {
			deferredResult = deferred;
		}
		
		@Override
		public void callback(int code, Object result) {
			Result res = new Result();
			res.code = code;
			res.data = result;
			deferredResult.setResult(res);
		}
	}

	@ApiOperation(value="请求脚本服务", response=Result.class)
	@PostMapping(value="/script/{name}", produces={"application/json;charset=utf-8"})
	public DeferredResult<Result> script(
			@ApiParam(value="脚本名字", required=true) @PathVariable String name, 
			@ApiParam(value="脚本参数") @RequestBody String params
			) throws Exception {
		DeferredResult<Result> result = new DeferredResult<Result>();
		
		try {
			// A missing or blank header yields an empty Token with no roles and a null domain, so
			// the request is still sent.
			Token token = Token.check(httpRequest.getHeader("token"));
			
			Context context = Context.request("pridalia.ubsi.script", 
					new Object[] {"runScript", name, params, token.roles});
			if ( token.domain != null ) {
				context.setHeader("data_owner", token.domain);
			}
			context.callAsync(new AsyncCall(result), false);
		} catch ( Context.ResultException re ) {
			Result res = new Result();
			res.code = re.getCode();
			res.data = re.getMessage();
			result.setResult(res);
		} catch ( Exception e ) {
			Result res = new Result();
			res.code = -99;
			res.data = e.toString();
			result.setResult(res);
		}
		
		return result;
	}
}
