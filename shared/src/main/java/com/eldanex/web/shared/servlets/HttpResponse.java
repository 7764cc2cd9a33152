/*
 * Adapter that lets the platform's HttpResponse write into a servlet response. The body goes to
 * the servlet output stream handed to the base class, while headers, status and buffer size are
 * passed on to the servlet response.
 */
package com.eldanex.web.shared.servlets;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class HttpResponse extends com.eldanex.base.http.HttpResponse {

    private HttpServletResponse servletResponse;

    public HttpResponse(HttpServletResponse servResponse) throws Exception {
        super(servResponse.getOutputStream());
        this.servletResponse = servResponse;
    }

    /**
     * Copies the base class's header map onto the servlet response. Call it before writing the
     * body, because once output is flushed the response is committed and later headers are
     * ignored. A header that fails is logged and the rest are still set.
     */
    public void writeHeaders() throws Exception {
        Map<String, String> statusHeaders = getHeaders();
        for (String header : statusHeaders.keySet()) {
            try {
                servletResponse.setHeader(header, statusHeaders.get(header));
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public void print(String info) throws Exception {
        // Encodes with the platform default charset.
        this.write(info.getBytes());
    }

    @Override
    public void write(byte[] info) throws Exception {
        // Flushes after every write, so each print reaches the client at once.
        os.write(info);
        flush();
    }

    @Override
    public void setStatus(String status) {
        // The status must be numeric text such as "404"; anything else throws
        // NumberFormatException.
        servletResponse.setStatus(Integer.parseInt(status));
    }

    @Override
    public void setBufferSize(int size) {
        servletResponse.setBufferSize(size);
    }

}
